/*
 * Plain holder for a token pair with its type, expiry, scope and an AccountField in data.
 */
package com.almelin.android.field.basic;

import com.almelin.android.base.BaseField;
import com.almelin.android.field.AccountField;

public class TokenField extends BaseField {
    public String access_token;
    public String refresh_token;
    public String token_type;
    public long expires_in;
    public String scope;
    public AccountField data;
}
