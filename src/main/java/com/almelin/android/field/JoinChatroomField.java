/*
 * Wraps one TicketField under data and declares nothing more.
 */
package com.almelin.android.field;

import com.almelin.android.base.BaseField;
import com.almelin.android.field.basic.TicketField;

public class JoinChatroomField extends BaseField {
	public TicketField data;
}
