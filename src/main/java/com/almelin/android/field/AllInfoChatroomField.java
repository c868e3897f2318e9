/*
 * Wraps a single ChatroomField under data and adds no fields of its own.
 */
package com.almelin.android.field;

import com.almelin.android.base.BaseField;
import com.almelin.android.field.basic.ChatroomField;

public class AllInfoChatroomField extends BaseField {
	public ChatroomField data;
}
