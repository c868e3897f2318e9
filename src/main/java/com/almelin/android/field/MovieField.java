/*
 * Holds a movie's id, en_name, name, full_name, poster, tags, rating, attrs and intro as top-level
 * fields. The same fields are repeated under data.
 */
package com.almelin.android.field;

import com.almelin.android.base.BaseField;

public class MovieField extends BaseField {
	public DataField data;
	public int id;
	public String en_name;
	public String name;
	public String full_name;
	public String poster;
	public String tags;
	public String rating;
	public String attrs;
	public String intro;

	public class DataField {
		public int id;
		public String en_name;
		public String name;
		public String full_name;
		public String poster;
		public String tags;
		public String rating;
		public String attrs;
		public String intro;
	}
}
