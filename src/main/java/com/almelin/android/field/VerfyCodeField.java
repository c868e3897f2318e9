/*
 * Declares no members; instances carry only what BaseField provides.
 */
package com.almelin.android.field;

import com.almelin.android.base.BaseField;

public class VerfyCodeField extends BaseField {
}
