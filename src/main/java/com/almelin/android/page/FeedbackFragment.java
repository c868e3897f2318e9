/*
 * Collects free-text feedback and sends it with apiManager.submitReport, using the host
 * CommonPage's Submit bar button. The button is shown on resume and hidden on pause. onClick
 * checks isSubmiting and empty text before submitSubmitFeedback starts a request. On success, a
 * dialog appears whose two callbacks both return to the previous page.
 */
package com.almelin.android.page;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.almelin.android.R;
import com.almelin.android.base.BaseFragment;
import com.almelin.android.manager.ProtocolManager;
import com.almelin.android.utils.Utils;
import com.almelin.android.view.SinhaDialog;

public class FeedbackFragment extends BaseFragment implements View.OnClickListener{

	private ImageButton buttonSubmit;
	private EditText inputFeedback;
	
	@SuppressLint("InflateParams")
	@Override
	protected View initView() {
		setTitle(R.string.feedback_title_text);
		View view = inflater.inflate(R.layout.feedback, null);
		return view;
	}
	
	@SuppressLint("InflateParams")
	@Override
	protected void findViewById(View view) {
		if (parent instanceof CommonPage){
			CommonPage currParent = (CommonPage)parent;
			buttonSubmit = currParent.buttonSubmit;
		}
		inputFeedback = (EditText)view.findViewById(R.id.feedback_content_text);
		
	}
	

	@Override
	public void onResume() {
		super.onResume();
		buttonSubmit.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The Submit button is shared through the host's bar, so it is hidden when this fragment
		// is no longer in front.
		buttonSubmit.setVisibility(View.GONE);
	}
	@Override
	protected void setListener() {
		buttonSubmit.setOnClickListener(this);
	}
	
	/**
	 * Set in onStart and cleared in each of the other callbacks, so onClick refuses a second
	 * submission while one is running.
	 */
	private boolean isSubmiting = false;
	@Override
	protected void initData(Bundle savedInstanceState) {
		// The input starts empty each time initData runs.
		inputFeedback.setText("");
	}
	
	private void submitFeedback(){
		parent.apiManager.submitReport(inputFeedback.getText().toString(), new ProtocolManager.ProtocolCallback() {
			@Override
			public void onSuccess(Object object) {
				isSubmiting = false;
				parent.showLoading(false);
				// Both dialog callbacks call goBack, so however the success dialog is closed, the
				// user leaves the feedback page.
				new SinhaDialog(parent, parent.getString(R.string.dialog_tip), getString(R.string.dialog_report_success), new SinhaDialog.SinhaDialogCallback() {
					@Override
					public void Callback() {
						parent.goBack();
					}
				}, new SinhaDialog.SinhaDialogCallback() {
					@Override
					public void Callback() {
						parent.goBack();
					}
				}).show();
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
				new SinhaDialog(parent,parent.getString(R.string.dialog_request_result_err),message).show();
			}

			@Override
			public void goLogin() {
				isSubmiting = false;
				parent.showLoading(false);
				parent.goLogin();
			}
		});
	
	}
	
	@Override
	public void onClick(View v) {
		// The keyboard is hidden on every click, before the code checks which view was tapped.
		Utils.hideKeyboard(parent);
		if (v == buttonSubmit){
			if (!isSubmiting){
				// TextUtils.isEmpty only rejects zero-length text, so text made only of spaces is
				// still sent.
				if (!TextUtils.isEmpty(inputFeedback.getText().toString())){
					submitFeedback();
				}else{
					new SinhaDialog(parent, R.string.dialog_tip, R.string.dialog_report_error_null).show();
				}
			}else{
				new SinhaDialog(parent, R.string.dialog_tip, R.string.dialog_submiting_content).show();
			}
		}
	}

}
