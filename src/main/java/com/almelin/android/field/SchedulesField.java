/*
 * Holds a schedule's date, addr, fav, chats_count and a movies list, both at top level and under
 * data. Each movies entry pairs a MovieField with nchats and its list of ChatroomField.
 */
package com.almelin.android.field;

import com.almelin.android.base.BaseField;
import com.almelin.android.field.basic.ChatroomField;

import java.util.List;

public class SchedulesField extends BaseField {
	public DataField data;
	public String date;
	public String addr;
	public String fav;
	public String chats_count;
	public List<MoiveChatField> movies;

	public class DataField {
		public String date;
		public String addr;
		public String fav;
		public String chats_count;
		public List<MoiveChatField> movies;

		public class MoiveChatField {
			public MovieField movie;
			public String nchats;
			public List<ChatroomField> chats;
		}
	}

	/**
	 * Same shape as DataField.MoiveChatField but a distinct type, so a value of one cannot be
	 * assigned to the other.
	 */
	public class MoiveChatField {
		public MovieField movie;
		public String nchats;
		public List<ChatroomField> chats;
	}
}
