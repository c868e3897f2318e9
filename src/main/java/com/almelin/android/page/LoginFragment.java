/*
 * Signs a user in with a mobile number and a password. Every edit re-checks both fields,
 * highlighting the valid ones and enabling the login button only when both pass. A click checks
 * again with alerts and submits unless a request is already running. On success the login state,
 * token and account go to sharedPrefManager, the push alias is set from the account id, the menu
 * handler gets what 1 and the activity finishes.
 */
package com.almelin.android.page;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;

import com.almelin.android.R;
import com.almelin.android.SinhaApplication;
import com.almelin.android.base.BaseFragment;
import com.almelin.android.field.AccountField;
import com.almelin.android.field.basic.TokenField;
import com.almelin.android.manager.ProtocolManager;
import com.almelin.android.utils.Utils;
import com.almelin.android.view.SinhaDialog;

public class LoginFragment extends BaseFragment implements View.OnTouchListener {

	private EditText inputMobile, inputPassword;
	
	private Button buttonLogin, buttonForgetPassword;
	
	/**
	 * True from the request's onStart until any outcome callback; a login click in that time only
	 * shows a busy dialog.
	 */
	private boolean isSubmiting = false;
	
	@Override
	@SuppressLint("InflateParams")
	protected View initView() {
		setTitle(R.string.login_title_text);
		View view = inflater.inflate(R.layout.login, null);
		return view;
	}


	@Override
	protected void findViewById(View view) {
		inputMobile = (EditText) view.findViewById(R.id.login_mobile_input);
		inputPassword = (EditText) view.findViewById(R.id.login_password_input);
		
		buttonLogin = (Button) view.findViewById(R.id.login_submit_button);
		buttonForgetPassword = (Button) view.findViewById(R.id.login_forget_password_button);
	}


	@Override
	protected void setListener() {
		rootView.setOnTouchListener(this);
		
		inputMobile.addTextChangedListener(watcherLogin);
		inputPassword.addTextChangedListener(watcherLogin);
		
		buttonLogin.setOnClickListener(this);
		buttonForgetPassword.setOnClickListener(this);
	}

	
	@Override
	protected void initData(Bundle savedInstanceState) {
		// Clears the push alias on entry; submitLogin sets it to "user_" plus the account id after
		// a successful login.
		JPushInterface.setAlias(parent, "", null);
	}
	
	private void activeLogin (boolean actived) {
		buttonLogin.setEnabled(actived);
		buttonLogin.setClickable(actived);
		buttonLogin.setBackgroundResource(actived ? R.drawable.button_default : R.drawable.button_disable_normal);
	}
	
	/**
	 * Checks the fields in order and marks each one highlighted or normal. With showAlert, only
	 * the first failing field gets focus and a message, so a bad mobile and a short password alert
	 * about the mobile only. The login button's state follows the result either way.
	 */
	private boolean checkLoginForm (boolean showAlert) {
		boolean result = true;
		int errorStringId = 0;
		
		/** 手机号 */
		if (inputMobile.getText().toString().matches("^((100)|(1[346789][0-9])|(15[^4\\D]))\\d{8}$")) {
			inputMobile.setBackgroundResource(R.drawable.input_highlight);
		} else {
			result = false;
			
			if (errorStringId == 0 && showAlert) {
				errorStringId = R.string.dialog_form_check_err_mobile;
				inputMobile.requestFocus();
			}
			inputMobile.setBackgroundResource(R.drawable.input_normal);
		}
		
		/** 密码 */
		if (inputPassword.getText().toString().matches(".{6,}")) {
			inputPassword.setBackgroundResource(R.drawable.input_highlight);
		} else {
			result = false;
			
			if (errorStringId == 0 && showAlert) {
				errorStringId = R.string.dialog_form_check_err_input_password;
				inputPassword.requestFocus();
			}
			
			inputPassword.setBackgroundResource(R.drawable.input_normal);
		}
		
		if (result) {
			activeLogin(true);
		} else {
			activeLogin(false);
		}
		
		if (!result && errorStringId != 0) {
			if (showAlert) {
				new SinhaDialog(parent, R.string.dialog_form_check_title, errorStringId).show();
			}
		}
		
		return result;
	}
	
	private void submitLogin () {
		parent.apiManager.processLogin(inputMobile.getText().toString(), inputPassword.getText().toString(), new ProtocolManager.ProtocolCallback() {
			@Override
			public void onSuccess(Object object) {
				isSubmiting = false;
				parent.showLoading(false);
				
				TokenField tokenField = (TokenField) object;
				AccountField accountField = tokenField.data;
				
				SinhaApplication.sharedPrefManager.setLogin(true, inputMobile.getText().toString());
				SinhaApplication.sharedPrefManager.setAccountToken(tokenField);
				SinhaApplication.sharedPrefManager.setAccountConfig(accountField);
				JPushInterface.setAlias(parent, "user_" + accountField.id, null);
				
				
				// Posts what 1 to the application's menu handler before the activity finishes.
				Message msg = SinhaApplication.menuHandler.obtainMessage(1);
				SinhaApplication.menuHandler.sendMessage(msg);
				
				pageManager.finishActivity(parent);
			}
			
			@Override
			public void onStart() {
				isSubmiting = true;
				parent.showLoading(true);
			}
			
			@Override
			public void onFailure(String message) {
				isSubmiting = false;
				parent.showLoading(false);
				new SinhaDialog(parent, parent.getString(R.string.dialog_request_result_err), message).show();
			}
			
			@Override
			public void goLogin() {
				isSubmiting = false;
				parent.showLoading(false);
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		// Hides the keyboard on every click, including root-view touches that onTouch routes here.
		Utils.hideKeyboard(parent);
		
		if (v == buttonLogin) {
			if (!isSubmiting) {
				if (checkLoginForm(true)) {
					submitLogin();
				}
			} else {
				new SinhaDialog(parent, R.string.dialog_tip, R.string.dialog_submiting_content).show();
			}
		}
		
		if (v == buttonForgetPassword) {
			parent.goTarget(new ResetPasswordFragment());
		}
	}

	
	private TextWatcher watcherLogin = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			checkLoginForm(false);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
	};

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {
		
		// Root-view touches go to onClick, which only hides the keyboard because the root is
		// neither button. Returning false leaves the touch unconsumed.
		onClick(v);
		
		return false;
	}
}
