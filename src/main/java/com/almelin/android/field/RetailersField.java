/*
 * Holds a list of retailers under data.list, each with only an integer id and a name.
 */
package com.almelin.android.field;

import com.almelin.android.base.BaseField;

import java.util.List;

public class RetailersField extends BaseField {
	public DataField data;

	public class DataField {
		public List<RetailerField> list;

		public class RetailerField {
			public int id;
			public String name;
		}
	}
}
