/*
 * Plain holder, outside BaseField, for an access token, its expiry, a refresh token, an openid and
 * a scope.
 */
package com.almelin.android.field;

/*
 * 微信授权返回的 access_token 数据
 */
public class WechatAccessTokenField {
	public String access_token;
	public long expires_in;
	public String refresh_token;
	public String openid;
	public String scope;
}
