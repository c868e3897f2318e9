/*
 * Plain holder for a city: an int id plus two name strings.
 */
package com.almelin.android.field.basic;

import com.almelin.android.base.BaseField;

public class CityField extends BaseField {
    public int id;
    public String name;
    public String en_name;
}
