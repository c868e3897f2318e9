/*
 * Drives a password reset screen: the user enters a mobile number, requests a verification code,
 * then submits the number, a new password and the code. Every edit reruns checkResetForm, which
 * highlights valid fields. It enables the send button while the number is valid and no countdown
 * is running, and the reset button once all fields pass and a code request has succeeded. A
 * sixty-second SendVerfyCodeTimer locks the send button after each request. The isSubmiting flag,
 * set in each request's onStart and cleared in every other callback, blocks a second request while
 * one is pending.
 */
package com.almelin.android.page;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;

import com.almelin.android.R;
import com.almelin.android.base.BaseFragment;
import com.almelin.android.field.VerfyCodeField;
import com.almelin.android.manager.ProtocolManager.ProtocolCallback;
import com.almelin.android.utils.Utils;
import com.almelin.android.view.SinhaDialog;
import com.almelin.android.view.SinhaDialog.SinhaDialogCallback;

public class ResetPasswordFragment extends BaseFragment implements OnClickListener,OnTouchListener{
	private Button buttonReset,buttonSendVerfyCode;
	private EditText inputMobile,inputNewPassword,inputVerfyCode;
	/**
	 * True from a request's onStart until its success, failure or login callback; onClick checks
	 * it to refuse a new send or reset while one is pending.
	 */
	private boolean isSubmiting=false;
	/**
	 * Counts 60 seconds in 1-second ticks; it is created once with the fragment, so start reruns
	 * the same timer after each request.
	 */
	private SendVerfyCodeTimer countTimer=new SendVerfyCodeTimer(60000,1000);
	/**
	 * Set only by a successful code request; while it is null, checkResetForm keeps the reset
	 * button disabled even when every field is valid.
	 */
	private VerfyCodeField verfyCodeField=null;

	@Override
	@SuppressLint("InflateParams")
	protected View initView() {
		setTitle(R.string.reset_password_title_text);
		View view=inflater.inflate(R.layout.reset_password, null);
		return view;
	}

	@Override
	protected void findViewById(View view) {
		rootView.setOnTouchListener(this);
		inputMobile=(EditText) view.findViewById(R.id.reset_password_mobile_input);
		inputNewPassword=(EditText) view.findViewById(R.id.reset_password_password_input);
		inputVerfyCode=(EditText) view.findViewById(R.id.reset_password_verfy_code_input);
		buttonSendVerfyCode=(Button) view.findViewById(R.id.reset_password_verfy_code_button);
		buttonReset=(Button) view.findViewById(R.id.reset_password_submit_button);
	}

	@Override
	protected void setListener() {
		rootView.setOnTouchListener(this);
		inputMobile.addTextChangedListener(watcherResetPassword);
		inputNewPassword.addTextChangedListener(watcherResetPassword);
		inputVerfyCode.addTextChangedListener(watcherResetPassword);
		buttonSendVerfyCode.setOnClickListener(this);
		buttonReset.setOnClickListener(this);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
	}

	/**
	 * Runs on every edit of any of the three inputs with isShowDialog false, so typing only
	 * updates highlights and button states and never opens a dialog.
	 */
	private TextWatcher watcherResetPassword=new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void afterTextChanged(Editable s) {
			checkResetForm(false);
		}
	};

	/**
	 * Used before sending a code; it checks only the mobile number and shows the mobile error
	 * dialog when the number fails.
	 */
	private boolean checkVerfyCodeForm(){
		boolean checked=false;
		// Accepts exactly 11 digits: 100, or 13 to 19 and a digit but not 154, followed by 8 digits.
		if(inputMobile.getText().toString().matches("^((100)|(1[346789][0-9])|(15[^4\\D]))\\d{8}$")){
			checked=true;
		}else{
			SinhaDialog dialog=new SinhaDialog(parent, R.string.dialog_form_check_title, R.string.dialog_form_check_err_mobile);
			dialog.show();
		}
		return checked;
	}

	/**
	 * Checks all three fields in order and returns true only when each passes. The message==0
	 * guards keep the first failing field's message, so with a bad number and a short password the
	 * dialog names the number and focus goes to it.
	 */
	private boolean checkResetForm(boolean isShowDialog){
		boolean checked=true;
		int message=0;
		// The same number rule as checkVerfyCodeForm.
		if(inputMobile.getText().toString().matches("^((100)|(1[346789][0-9])|(15[^4\\D]))\\d{8}$")){
			// While the countdown runs, the send button stays disabled even for a valid number;
			// the timer turns it back on in onFinish.
			if(!countTimer.isCalculate){
				activeSendVerfyCode(true);
			}
			inputMobile.setBackgroundResource(R.drawable.input_highlight);
		}else{
			activeSendVerfyCode(false);
			checked=false;
			if(message==0&&isShowDialog){
				message=R.string.dialog_form_check_err_mobile;
				inputMobile.requestFocus();
			}
			inputMobile.setBackgroundResource(R.drawable.input_normal);
		}
		// Any six or more characters pass: "abcde" fails and "abcdef" passes.
		if(inputNewPassword.getText().toString().matches(".{6,}")){
			inputNewPassword.setBackgroundResource(R.drawable.input_highlight);
		}else{
			checked=false;
			if(message==0&&isShowDialog){
				message=R.string.dialog_form_check_err_input_password;
				inputNewPassword.requestFocus();
			}
			inputNewPassword.setBackgroundResource(R.drawable.input_normal);
		}
		// The code must be exactly four digits: "1234" passes, while "123" and "12345" fail.
		if(inputVerfyCode.getText().toString().matches("\\d{4}")){
			inputVerfyCode.setBackgroundResource(R.drawable.input_highlight);
		}else{
			checked=false;
			if(message==0&&isShowDialog){
				message=R.string.dialog_form_check_err_verfycode;
				inputVerfyCode.requestFocus();
			}
			inputVerfyCode.setBackgroundResource(R.drawable.input_normal);
		}
		if(verfyCodeField==null||!checked){
			activeReset(false);
		}else{
			activeReset(true);
		}
		// A dialog appears only on the submit path, where isShowDialog is true.
		if(!checked&&message!=0&&isShowDialog){
			SinhaDialog dialog=new SinhaDialog(parent, R.string.dialog_form_check_title, message);
			dialog.show();
		}
		return checked;
	}

	private void activeSendVerfyCode(boolean enable){
		buttonSendVerfyCode.setEnabled(enable);
		buttonSendVerfyCode.setClickable(enable);
		buttonSendVerfyCode.setTextColor(parent.getResources().getColor(enable?R.color.text_highlight:R.color.text_hint));
	}

	private void activeReset(boolean enable){
		buttonReset.setEnabled(enable);
		buttonReset.setClickable(enable);
		buttonReset.setBackgroundResource(enable?R.drawable.button_default:R.drawable.button_disable_normal);
	}

	/**
	 * isCalculate is true from the first tick until onFinish, which lets checkResetForm tell
	 * whether a countdown is running.
	 */
	class SendVerfyCodeTimer extends CountDownTimer{
		public boolean isCalculate=false;
		public SendVerfyCodeTimer(long millisInFuture, long countDownInterval){
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			isCalculate=false;
			activeSendVerfyCode(true);
			buttonSendVerfyCode.setText(R.string.resend_verfy_code);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			isCalculate=true;
			activeSendVerfyCode(false);
			// Shows whole seconds left by integer division, so 59,400 ms shows 59.
			buttonSendVerfyCode.setText(String.format(getString(R.string.will_resend_verfy_code),millisUntilFinished/1000));
		}
	}

	private void sendVerfyCode(){
		// The purpose tag "resetpassword" is sent with the number.
		parent.apiManager.sendVerfyCode(inputMobile.getText().toString(), "resetpassword", new ProtocolCallback(){
			@Override
			public void onSuccess(Object object) {
				parent.showLoading(false);
				isSubmiting=false;
				// The returned field only marks that a code was sent; checkResetForm is not rerun
				// here, so the reset button changes on the next edit.
				verfyCodeField=(VerfyCodeField) object;
			}

			@Override
			public void onStart() {
				parent.showLoading(true);
				isSubmiting=true;
				// The countdown starts when the request starts, so the send button stays locked
				// for the full minute even if the request then fails.
				countTimer.start();
			}

			@Override
			public void onFailure(String message) {
				parent.showLoading(false);
				isSubmiting=false;
				SinhaDialog dialog=new SinhaDialog(parent, parent.getString(R.string.dialog_request_result_err), message);
				dialog.show();
			}

			@Override
			public void goLogin() {
				isSubmiting=false;
				parent.showLoading(false);
				parent.goLogin();
			}
		});
	}

	private void submitReset(){
		// Sends the raw text of the three inputs; onClick calls this only after
		// checkResetForm(true) passes.
		parent.apiManager.processResetPassword(inputMobile.getText().toString(),inputNewPassword.getText().toString(),inputVerfyCode.getText().toString(),new ProtocolCallback(){
			@Override
			public void onSuccess(Object object) {
				parent.showLoading(false);
				isSubmiting=false;
				// Both dialog callbacks leave the screen, so either button of the success dialog
				// returns to the previous page.
				SinhaDialog dialog=new SinhaDialog(parent,parent.getString(R.string.dialog_tip), parent.getString(R.string.dialog_reset_password_success),new SinhaDialogCallback(){
					@Override
					public void Callback() {
						parent.goBack();
					}
				},new SinhaDialogCallback(){
					@Override
					public void Callback() {
						parent.goBack();
					}
				});
				dialog.show();
			}

			@Override
			public void onStart() {
				parent.showLoading(true);
				isSubmiting=true;
			}

			@Override
			public void onFailure(String message) {
				parent.showLoading(false);
				isSubmiting=false;
				SinhaDialog dialog=new SinhaDialog(parent, parent.getString(R.string.dialog_request_result_err), message);
				dialog.show();
			}

			@Override
			public void goLogin() {
				isSubmiting=false;
				parent.showLoading(false);
				parent.goLogin();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before any click is handled, including touches forwarded from
		// onTouch.
		Utils.hideKeyboard(parent);
		switch(v.getId()){
		case R.id.reset_password_verfy_code_button:
			if(!isSubmiting){
				if(checkVerfyCodeForm()){
					sendVerfyCode();
				}
			}else{
				SinhaDialog dialog=new SinhaDialog(parent,R.string.dialog_tip,R.string.dialog_submiting_content);
				dialog.show();
			}
			break;
		case R.id.reset_password_submit_button:
			if(!isSubmiting){
				if(checkResetForm(true)){
					submitReset();
				}
			}else{
				SinhaDialog dialog=new SinhaDialog(parent,R.string.dialog_tip,R.string.dialog_submiting_content);
				dialog.show();
			}
			break;
		}
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {
		// Touches on the root view are forwarded here; unless the touched view is one of the two
		// buttons, the switch matches no case and only the keyboard is hidden. Returning false
		// leaves the event to other handlers.
		onClick(v);
		return false;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancelling and then calling onFinish directly clears isCalculate and turns the send
		// button back on with the resend label, so the screen is not left locked when the fragment
		// stops mid-countdown.
		countTimer.cancel();
		countTimer.onFinish();
	}
}
