/*
 * Plain holder, outside BaseField, for an openid, a nickname, an integer sex code, province, city,
 * country and a headimgurl.
 */
package com.almelin.android.field;

/*
 * 微信用户信息数据
 */
public class WechatUserInfoField {
	public String openid;
	public String nickname;
	public int sex;
	public String province;
	public String city;
	public String country;
	public String headimgurl;
}
