/*
 * Holds a list of ChatroomField entries under data.list and declares nothing else.
 */
package com.almelin.android.field;

import com.almelin.android.base.BaseField;
import com.almelin.android.field.basic.ChatroomField;

import java.util.List;

public class ChatroomsField extends BaseField {
	public DataField data;

	public class DataField {
		public List<ChatroomField> list;
	}
}
