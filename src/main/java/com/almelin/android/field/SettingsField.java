/*
 * Holds four notification settings as strings, at top level and again under data, which is
 * declared after its nested type.
 */
package com.almelin.android.field;

import com.almelin.android.base.BaseField;

public class SettingsField extends BaseField {
	public String noti_special_event;
	public String noti_at_me;
	public String noti_show;
	public String noti_discuss_after_show;

	public class DataField {
		public String noti_special_event;
		public String noti_at_me;
		public String noti_show;
		public String noti_discuss_after_show;
	}

	public DataField data;
}
