/*
 * Holds the account state for the whole app through SinhaApplication.sharedPrefManager. The
 * constructor loads the token, the account and the selected city from one private preferences
 * file. Each setter updates its field and commits the same value, so memory and storage agree. The
 * login flag and mobile are read straight from the preferences rather than kept in fields.
 */
package com.almelin.android.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.almelin.android.field.AccountField;
import com.almelin.android.field.FirstScreenField;
import com.almelin.android.field.RetailersField;
import com.almelin.android.field.basic.TokenField;
import com.amap.api.location.AMapLocation;

/**
 * The login, the account, its token and the selected city last across starts in
 * SharedPreferences; the answers cached here and the last location fix last while the app runs.
 * accountConfig is an empty account while nobody is logged in.
 */
public class SharedPrefManager {
	private static final String PREFS_NAME = "almelin";
	private static final String KEY_LOGIN = "login";
	private static final String KEY_MOBILE = "mobile";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_ACCOUNT = "account";
	private static final String KEY_LOCATION = "location";

	private SharedPreferences prefs;

	public AccountField accountConfig;
	public TokenField accountToken;
	public FirstScreenField firstScreenField;
	public RetailersField retailersField;
	public AMapLocation amapLocation;
	public String selectLocation;

	public SharedPrefManager(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A token or account is stored as fastjson text and parsed back into its field class here.
		accountToken = JSON.parseObject(prefs.getString(KEY_TOKEN, null), TokenField.class);
		accountConfig = JSON.parseObject(prefs.getString(KEY_ACCOUNT, null), AccountField.class);
		// Falls back to an empty account so callers can read its fields without a null check.
		if (accountConfig == null) {
			accountConfig = new AccountField();
		}
		selectLocation = prefs.getString(KEY_LOCATION, null);
	}

	public boolean getLogin() {
		return prefs.getBoolean(KEY_LOGIN, false);
	}

	public void setLogin(boolean login, String mobile) {
		// The flag and mobile are written in one commit, so they change together.
		prefs.edit().putBoolean(KEY_LOGIN, login).putString(KEY_MOBILE, mobile).commit();
	}

	public String getAccountMobile() {
		return prefs.getString(KEY_MOBILE, "");
	}

	public void setAccountToken(TokenField tokenField) {
		// The field is set along with the stored value, so APIManager's headers use the new token
		// on the next request.
		accountToken = tokenField;
		prefs.edit().putString(KEY_TOKEN, JSON.toJSONString(tokenField)).commit();
	}

	public void setAccountConfig(AccountField accountField) {
		accountConfig = accountField;
		prefs.edit().putString(KEY_ACCOUNT, JSON.toJSONString(accountField)).commit();
	}

	public void setLocation(String location) {
		selectLocation = location;
		prefs.edit().putString(KEY_LOCATION, location).commit();
	}

	public void Logout() {
		accountToken = null;
		accountConfig = new AccountField();
		// KEY_LOCATION is not removed, so the selected city survives a logout. The cached answers
		// and the location fix stay in memory as well.
		prefs.edit().remove(KEY_LOGIN).remove(KEY_MOBILE).remove(KEY_TOKEN).remove(KEY_ACCOUNT).commit();
	}
}
