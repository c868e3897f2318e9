/*
 * Under data, holds a hot list of cities and a city string. It also holds sections, each grouping
 * CityField entries under a prefix.
 */
package com.almelin.android.field;

import com.almelin.android.base.BaseField;
import com.almelin.android.field.basic.CityField;

import java.util.List;

public class CitiesField extends BaseField {
	public DataField data;

	public class DataField {
		public List<CityField> hot;
		public List<SectionField> list;
		public String city;

		public class SectionField {
			public String prefix;
			public List<CityField> list;
		}
	}
}
