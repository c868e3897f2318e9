/*
 * Opening page of the account route, with two choices. A tap on the mobile-login row or the
 * register row hands a new LoginFragment or RegisterFragment to parent.goTarget.
 */
package com.almelin.android.page;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.almelin.android.R;
import com.almelin.android.base.BaseFragment;

/**
 * First page of the account route: log in with a mobile number, or register.
 */
public class SignActionFragment extends BaseFragment {
	private LinearLayout layoutLoginWithMobile;
	private LinearLayout layoutRegister;

	@SuppressLint("InflateParams")
	@Override
	protected View initView() {
		setTitle(R.string.sign_action_title_text);
		return inflater.inflate(R.layout.sign_action, null);
	}

	@Override
	protected void findViewById(View view) {
		layoutLoginWithMobile = (LinearLayout) view.findViewById(R.id.sign_action_login_with_mobile_layout);
		layoutRegister = (LinearLayout) view.findViewById(R.id.sign_action_register_layout);
	}

	@Override
	protected void setListener() {
		layoutLoginWithMobile.setOnClickListener(this);
		layoutRegister.setOnClickListener(this);
	}

	/**
	 * There is no data to load, since the page holds only the two rows.
	 */
	@Override
	protected void initData(Bundle savedInstanceState) {
	}

	@Override
	public void onClick(View v) {
		if (v == layoutLoginWithMobile) {
			// A new fragment is made on each tap, so nothing carries over from an earlier visit.
			parent.goTarget(new LoginFragment());
		}
		if (v == layoutRegister) {
			parent.goTarget(new RegisterFragment());
		}
	}
}
