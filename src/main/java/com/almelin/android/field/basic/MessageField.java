/*
 * Cloneable data holder for one message, linked to its chatroom by chatroom_id and to its sender
 * through an AccountField.
 */
package com.almelin.android.field.basic;

import com.almelin.android.base.BaseField;
import com.almelin.android.field.AccountField;

public class MessageField extends BaseField implements Cloneable {

    public int id;
    public String created_at;
    public String type;
    public String payload;
    public String random_id;
    public String seats;

    public AccountField user;
    public int chatroom_id;

    @Override
    public Object clone() {
        // Stays null if the inherited clone throws. With Object's clone the copy is field by
        // field, so user is shared.
        MessageField o = null;
        try {
            o = (MessageField) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }
}
