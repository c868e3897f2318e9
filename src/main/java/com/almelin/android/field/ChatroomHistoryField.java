/*
 * Holds a list of MessageField entries under data.list. Its data type is named for this class
 * instead of DataField.
 */
package com.almelin.android.field;

import com.almelin.android.base.BaseField;
import com.almelin.android.field.basic.MessageField;

import java.util.List;

public class ChatroomHistoryField extends BaseField {
	public ChatroomHistoryDataField data;

	public class ChatroomHistoryDataField {
		public List<MessageField> list;
	}
}
