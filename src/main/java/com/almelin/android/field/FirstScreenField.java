/*
 * Holds a city under data, plus a list pairing each CinemaField with a SchedulesField.
 */
package com.almelin.android.field;

import com.almelin.android.base.BaseField;

import java.util.List;

public class FirstScreenField extends BaseField {
	public DataField data;

	public class DataField {
		public String city;
		public List<CinemaChatField> cinemachatlist;

		public class CinemaChatField {
			public CinemaField cinema;
			public SchedulesField schedule;
		}
	}
}
