/*
 * Holds one cinema's id, name, addr, location, tel, fav and dist as strings. It also has a
 * data.list of further CinemaField, so the type nests itself.
 */
package com.almelin.android.field;

import com.almelin.android.base.BaseField;

import java.io.Serializable;
import java.util.List;

public class CinemaField extends BaseField implements Serializable {
	/**
	 * Fixed version id for Java serialization of CinemaField.
	 */
	private static final long serialVersionUID = -9868762736421L;

	public DataField data;
	public String id;
	public String name;
	public String addr;
	public String location;
	public String tel;
	public String fav;
	public String dist;

	public class DataField {
		public List<CinemaField> list;
	}
}
