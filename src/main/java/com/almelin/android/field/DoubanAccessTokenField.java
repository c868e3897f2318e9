/*
 * Plain holder, outside BaseField, for an access token, its expiry, a refresh token, and a user id
 * and name.
 */
package com.almelin.android.field;

public class DoubanAccessTokenField {
	public String access_token;
	public long expires_in;
	public String refresh_token;
	public String douban_user_id;
	public String douban_user_name;
}
