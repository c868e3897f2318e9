/*
 * Holds an avatar uri, both at top level and again under data.
 */
package com.almelin.android.field;

import com.almelin.android.base.BaseField;

public class AvatarField extends BaseField {
	public DataField data;
	public String uri;
	
	public class DataField {
		public String uri;
	}
}
