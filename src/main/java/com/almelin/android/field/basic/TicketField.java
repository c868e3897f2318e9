/*
 * Plain ticket data holder with public fields and no logic; it points to its chatroom, movie, show
 * and cinema by int id.
 */
package com.almelin.android.field.basic;

import com.almelin.android.base.BaseField;

public class TicketField extends BaseField {
    public int id;
    public String time;
    public String hall;
    public String price;
    public String fee;
    public String date;
    public String sms;
    public String seats;

    public int chatroom_id;
    public int movie_id;
    public int show_id;
    public int cinema_id;
    public String cinema;
    public String retailer;
    public String movie;
}
