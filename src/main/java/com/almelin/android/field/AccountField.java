/*
 * Holder for account profile values, kept both as top-level fields and under the nested data
 * object with the same names. GenderCode maps the codes M, F and U to display labels through
 * toString, and back again through getNameByLabel.
 */
package com.almelin.android.field;

import com.almelin.android.base.BaseField;

public class AccountField extends BaseField {
	public DataField data;
	public int id;
	public String nickname;
	public String gender;
	public String phone;
	public String avatar;
	public String seats;
	public String favloc;

	public class DataField {
		public int id;
		public String nickname;
		public String gender;
		public String phone;
		public String avatar;
		public String seats;
		public String favloc;
	}

	public enum GenderCode {
		M {
			@Override
			public String toString() {
				return "男";
			}
		},
		F {
			@Override
			public String toString() {
				return "女";
			}
		},
		U {
			@Override
			public String toString() {
				return "保密";
			}
		};

		/**
		 * Matches against the display label, not the constant name; an unknown label gives "".
		 * label must not be null.
		 */
		public static String getNameByLabel(String label) {
			// Linear search over the three constants in declaration order.
			for (GenderCode c : GenderCode.values()) {
				if (label.equals(c.toString())) {
					return c.name();
				}
			}
			return "";
		}
	}
}
