/*
 * Serializable data holder for one chatroom, with public fields, no logic, and a list of
 * MessageField entries.
 */
package com.almelin.android.field.basic;

import com.almelin.android.base.BaseField;

import java.io.Serializable;
import java.util.List;

public class ChatroomField extends BaseField implements Serializable {

    /**
     * The fixed value lets earlier serialized instances keep deserializing; changing it makes them
     * fail.
     */
    private static final long serialVersionUID = -9868762736422L;

    public int id;
    public String hall;
    public String show_time;
    public String show_in;
    public String movie_id;
    public String movie_name;
    public String poster;
    public String cinema_name;
    public String chatme;
    public String joined;
    public String last_message_time;
    public List<MessageField> newest_messages;
    public String preview;
}
