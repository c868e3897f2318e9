/*
 * Shows the signed-in account read from shared preferences and refreshes it on every resume.
 * Tapping the avatar, nickname, gender or residence row opens ProfileSingleFragment. The password
 * row opens a dialog with three inputs. A shared TextWatcher re-validates all three inputs after
 * each edit and enables the OK button only when they pass. Submitting calls the API manager, while
 * the isSubmiting flag blocks a second submit until the request ends.
 */
package com.almelin.android.page;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almelin.android.R;
import com.almelin.android.SinhaApplication;
import com.almelin.android.base.BaseFragment;
import com.almelin.android.field.AccountField;
import com.almelin.android.manager.APIManager;
import com.almelin.android.manager.ProtocolManager;
import com.almelin.android.utils.Utils;
import com.almelin.android.view.SinhaDialog;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ProfileFragment extends BaseFragment {

	/**
	 * Data
	 */
	private AccountField accountField;
	/**
	 * True from the request's onStart until success, failure or goLogin, and while set the
	 * dialog's first callback shows a "submitting" tip instead of sending again.
	 */
	private boolean isSubmiting = false;

	/**
	 * Views
	 */
	private LinearLayout layoutAvatar;
	private ImageView imageAvatar;
	private LinearLayout layoutNickname;
	private TextView textNickname;
	private LinearLayout layoutSelfAccount;
	private TextView textMobile;
	private LinearLayout layoutPassword;
	/**
	 * Recreated on each password-row tap, and the three inputs below are looked up from it, so
	 * checkPasswordForm and activeChange may only run once that dialog exists.
	 */
	private SinhaDialog dialogPassword;
	private EditText inputPassword;
	private EditText inputNewPassword;
	private EditText inputRetypePassword;
	private LinearLayout layoutGender;
	private TextView textGender;

	private LinearLayout layoutResidence;
	private TextView textResidence;

	@SuppressLint("InflateParams")
	@Override
	protected View initView() {
		this.setTitle(R.string.profile_title_text);
		final View view = this.inflater.inflate(R.layout.profile, null);
		return view;
	}

	@Override
	protected void findViewById(final View view) {
		this.layoutAvatar = (LinearLayout) view.findViewById(R.id.profile_avatar_layout);
		this.imageAvatar = (ImageView) view.findViewById(R.id.profile_avatar_image);
		this.layoutNickname = (LinearLayout) view.findViewById(R.id.profile_nickname_layout);
		this.textNickname = (TextView) view.findViewById(R.id.profile_nickname_text);
		this.layoutSelfAccount = (LinearLayout) view.findViewById(R.id.profile_self_account_layout);
		this.textMobile = (TextView) view.findViewById(R.id.profile_mobile_text);
		this.layoutPassword = (LinearLayout) view.findViewById(R.id.profile_password_layout);
		this.layoutGender = (LinearLayout) view.findViewById(R.id.profile_gender_layout);
		this.textGender = (TextView) view.findViewById(R.id.profile_gender_text);
		this.layoutResidence = (LinearLayout) view.findViewById(R.id.profile_residence_layout);
		this.textResidence = (TextView) view.findViewById(R.id.profile_residence_text);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloaded on every resume so values changed while another fragment was on top appear when
		// this one returns.
		this.displayAccount();
	}

	@Override
	protected void setListener() {
		this.layoutAvatar.setOnClickListener(this);
		this.layoutNickname.setOnClickListener(this);
		this.layoutPassword.setOnClickListener(this);
		this.layoutGender.setOnClickListener(this);
		this.layoutResidence.setOnClickListener(this);
	}

	@Override
	protected void initData(final Bundle savedInstanceState) {// Unused
	}

	private void displayAccount() {
		this.accountField = SinhaApplication.sharedPrefManager.accountConfig;
		// The avatar is only requested when the URL is non-empty; otherwise the image view keeps
		// whatever it already shows.
		if (!TextUtils.isEmpty(this.accountField.avatar)) {
			APIManager.imageLoader.displayImage(this.accountField.avatar, this.imageAvatar,
					APIManager.avatarLoaderOptions, new ImageLoadingListener() {
						public void
								onLoadingStarted(final String imageUri, final View view) {
						}

						public void onLoadingFailed(final String imageUri,
								final View view, final FailReason failReason) {
						}

						public void onLoadingComplete(final String imageUri,
								final View view, final Bitmap loadedImage) {
							// The loader's bitmap is swapped for a rounded copy; a null result
							// leaves the view as the loader set it.
							if (loadedImage != null) {
								((ImageView) view).setImageBitmap(Utils.makeRoundedBitmap(loadedImage));
							}
						}

						public void
								onLoadingCancelled(final String imageUri, final View view) {
						}
					});
		}
		// An empty phone hides the whole self-account row rather than showing a blank number.
		if (TextUtils.isEmpty(this.accountField.phone)) {
			this.layoutSelfAccount.setVisibility(View.GONE);
		}
		else {
			this.textMobile.setText(this.accountField.phone);
		}
		this.textNickname.setText(this.accountField.nickname);
		// The stored gender value is converted through AccountField.GenderCode and displayed by
		// its toString text.
		this.textGender.setText(AccountField.GenderCode.valueOf(this.accountField.gender).toString());
		this.textResidence.setText(this.accountField.favloc);
	}

	/**
	 * Old and new passwords must each be at least six characters (the pattern must match the whole
	 * text), and the retype must be non-empty and equal the new one. Each field is highlighted
	 * when valid and reset when not. Only the first failing field, in that order, gets focus and
	 * the alert message. Example: old "abc12", new "abcdef", retype "abcdeg" returns false, and
	 * with showAlert the message is the old-password error.
	 */
	private boolean checkPasswordForm(final boolean showAlert) {
		boolean noError = true;
		int errorMessageId = 0;
		if (this.inputPassword.getText().toString().matches(".{6,}")) {
			this.inputPassword.setBackgroundResource(R.drawable.input_highlight);
		}
		else {
			noError = false;
			if ((errorMessageId == 0) && showAlert) {
				errorMessageId = R.string.dialog_form_check_err_input_password;
				this.inputPassword.requestFocus();
			}
			this.inputPassword.setBackgroundResource(R.drawable.input_normal);
		}
		if (this.inputNewPassword.getText().toString().matches(".{6,}")) {
			this.inputNewPassword.setBackgroundResource(R.drawable.input_highlight);
		}
		else {
			noError = false;
			if ((errorMessageId == 0) && showAlert) {
				errorMessageId = R.string.dialog_form_check_err_new_password;
				this.inputNewPassword.requestFocus();
			}
			this.inputNewPassword.setBackgroundResource(R.drawable.input_normal);
		}
		if (!TextUtils.isEmpty(this.inputRetypePassword.getText().toString())
				&& this.inputRetypePassword.getText().toString().equals(this.inputNewPassword.getText().toString()))
		{
			this.inputRetypePassword.setBackgroundResource(R.drawable.input_highlight);
		}
		else {
			noError = false;
			if ((errorMessageId == 0) && showAlert) {
				errorMessageId = R.string.dialog_form_check_err_retype_password;
				this.inputRetypePassword.requestFocus();
			}
			this.inputRetypePassword.setBackgroundResource(R.drawable.input_normal);
		}
		// The OK button state always follows the latest check, so it flips back off as soon as any
		// field becomes invalid.
		if (noError) {
			this.activeChange(true);
		}
		else {
			this.activeChange(false);
		}
		// If has error show alert
		if (!noError && (errorMessageId != 0) && showAlert) {
			new SinhaDialog(this.parent, R.string.dialog_form_check_title, errorMessageId).show();
		}
		return noError;
	}

	/**
	 * Enabled and clickable are toggled together so the OK button is either fully active or fully
	 * inert.
	 */
	private void activeChange(final boolean actived) {
		this.dialogPassword.buttonOK.setEnabled(actived);
		this.dialogPassword.buttonOK.setClickable(actived);
	}

	/**
	 * One instance is attached to all three inputs, so editing any of them re-runs the silent
	 * check over every field.
	 */
	private TextWatcher watcherChangePassword = new TextWatcher() {
		@Override
		public void afterTextChanged(final Editable s) {
			ProfileFragment.this.checkPasswordForm(false);
		}

		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
		}

		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		}
	};

	private void changePassword() {
		// The stored phone is sent as the account identifier together with the old and new
		// passwords; the retype is only compared locally.
		this.parent.apiManager.processChangePassword(this.accountField.phone, this.inputPassword.getText().toString(),
				this.inputNewPassword.getText().toString(), new ProtocolManager.ProtocolCallback() {
					@Override
					public void onSuccess(final Object object) {
						// Every terminal callback clears the flag and hides the loading indicator,
						// so a later submit is possible whatever the outcome.
						ProfileFragment.this.isSubmiting = false;
						ProfileFragment.this.parent.showLoading(false);
					}

					@Override
					public void onStart() {
						ProfileFragment.this.isSubmiting = true;
						ProfileFragment.this.parent.showLoading(true);
					}

					@Override
					public void onFailure(final String message) {
						ProfileFragment.this.isSubmiting = false;
						ProfileFragment.this.parent.showLoading(false);
						new SinhaDialog(ProfileFragment.this.parent,
								ProfileFragment.this.parent.getString(R.string.dialog_request_result_err), message).show();
					}

					@Override
					public void goLogin() {
						ProfileFragment.this.isSubmiting = false;
						ProfileFragment.this.parent.showLoading(false);
						// An expired session opens login and then steps back from this page.
						ProfileFragment.this.parent.goLogin();
						ProfileFragment.this.parent.goBack();
					}
				});
	}

	@Override
	public void onClick(final View v) {
		// All four rows open the same editor, and nothing about which row was tapped is passed to
		// it.
		if ((v == this.layoutAvatar) || (v == this.layoutNickname) || (v == this.layoutGender)
				|| (v == this.layoutResidence)) {
			final ProfileSingleFragment fragment = new ProfileSingleFragment();
			fragment.fromSignAction = false;
			this.parent.goTarget(fragment);
		}
		if (v == this.layoutPassword) {
			this.dialogPassword =
					new SinhaDialog(this.parent, R.layout.dialog_reset_password, new SinhaDialog.SinhaDialogCallback() {
						@Override
						public void Callback() {
							// Validation runs again here because the button can be pressed right
							// after the watcher's last check.
							if (!ProfileFragment.this.isSubmiting) {
								if (ProfileFragment.this.checkPasswordForm(false)) {
									ProfileFragment.this.changePassword();
								}
							}
							else {
								new SinhaDialog(ProfileFragment.this.parent, R.string.dialog_tip,
										R.string.dialog_submiting_content).show();
							}
						}
					}, new SinhaDialog.SinhaDialogCallback() {
						@Override
						public void Callback() {
							// Do nothing
						}
					}, new SinhaDialog.SinhaDialogCallback() {
						@Override
						public void Callback() {
							// Do nothing
						}
					});
			// The input fields are looked up only after the dialog is shown. OK starts disabled
			// because empty fields fail every rule.
			this.dialogPassword.show();
			this.activeChange(false);
			this.inputPassword = (EditText) this.dialogPassword.findViewById(R.id.dialog_password_old_input);
			// The watcher goes onto the EditTexts of this newly created dialog, so each input ends
			// up with exactly one listener.
			this.inputPassword.addTextChangedListener(this.watcherChangePassword);
			this.inputNewPassword = (EditText) this.dialogPassword.findViewById(R.id.dialog_password_new_input);
			this.inputNewPassword.addTextChangedListener(this.watcherChangePassword);
			this.inputRetypePassword = (EditText) this.dialogPassword.findViewById(R.id.dialog_password_retype_input);
			this.inputRetypePassword.addTextChangedListener(this.watcherChangePassword);
		}
	}
}
