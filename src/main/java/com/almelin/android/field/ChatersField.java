/*
 * Holds a list of AccountField entries under data.list, and nothing else.
 */
package com.almelin.android.field;

import com.almelin.android.base.BaseField;

import java.util.List;

public class ChatersField extends BaseField {
	public DataField data;

	public class DataField {
		public List<AccountField> list;
	}
}
