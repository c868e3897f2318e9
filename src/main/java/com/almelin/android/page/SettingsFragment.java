/*
 * Shows four reminder switches whose values come from the server, lets a tap flip one of them, and
 * offers cache clearing and logout. initData asks for the settings with settingsCallback, and the
 * save that onClick sends uses the same callback, so whichever answer arrives replaces settings
 * and redraws all four images. isSubmiting is true from a request's onStart until its success,
 * failure or login redirect. During that time a switch tap only shows a wait dialog. Until the
 * first read succeeds, settings is null and switch taps are ignored.
 */
package com.almelin.android.page;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almelin.android.R;
import com.almelin.android.SinhaApplication;
import com.almelin.android.base.BaseFragment;
import com.almelin.android.field.SettingsField;
import com.almelin.android.manager.APIManager;
import com.almelin.android.manager.ProtocolManager;
import com.almelin.android.view.SinhaDialog;

/**
 * Settings: the four reminder switches kept on the server (read when the page opens, saved when
 * one flips), clearing the caches, and logging out.
 */
public class SettingsFragment extends BaseFragment {
	private LinearLayout layoutSpecialEvent, layoutAtMe, layoutShow, layoutDiscussAfterShow;
	private ImageView switcherSpecialEvent, switcherAtMe, switcherShow, switcherDiscussAfterShow;
	private TextView textClearCache, textLogout;

	/**
	 * Last values received from the server, and null until the first successful answer. Taps build
	 * the save request from this copy, so the copy is not edited before the reply arrives.
	 */
	private SettingsField.DataField settings;
	private boolean isSubmiting = false;

	@SuppressLint("InflateParams")
	@Override
	protected View initView() {
		setTitle(R.string.settings);
		return inflater.inflate(R.layout.settings, null);
	}

	@Override
	protected void findViewById(View view) {
		layoutSpecialEvent = (LinearLayout) view.findViewById(R.id.settings_remind_special_event_layout);
		layoutAtMe = (LinearLayout) view.findViewById(R.id.settings_remind_at_me_layout);
		layoutShow = (LinearLayout) view.findViewById(R.id.settings_remind_show_layout);
		layoutDiscussAfterShow = (LinearLayout) view.findViewById(R.id.settings_remind_discuss_after_show_layout);
		switcherSpecialEvent = (ImageView) view.findViewById(R.id.setting_remind_special_event_switcher);
		switcherAtMe = (ImageView) view.findViewById(R.id.setting_remind_at_me_switcher);
		switcherShow = (ImageView) view.findViewById(R.id.setting_remind_show_switcher);
		switcherDiscussAfterShow = (ImageView) view.findViewById(R.id.setting_remind_discuss_after_show_switcher);
		textClearCache = (TextView) view.findViewById(R.id.settings_other_clear_cache_text);
		textLogout = (TextView) view.findViewById(R.id.settings_other_logout_text);
	}

	@Override
	protected void setListener() {
		layoutSpecialEvent.setOnClickListener(this);
		layoutAtMe.setOnClickListener(this);
		layoutShow.setOnClickListener(this);
		layoutDiscussAfterShow.setOnClickListener(this);
		textClearCache.setOnClickListener(this);
		textLogout.setOnClickListener(this);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		parent.apiManager.getSettings(settingsCallback);
	}

	private void displaySettings() {
		switcherSpecialEvent.setImageResource(switchImage(settings.noti_special_event));
		switcherAtMe.setImageResource(switchImage(settings.noti_at_me));
		switcherShow.setImageResource(switchImage(settings.noti_show));
		switcherDiscussAfterShow.setImageResource(switchImage(settings.noti_discuss_after_show));
	}

	/**
	 * Any value other than "1", null included, shows the off image.
	 */
	private static int switchImage(String value) {
		return "1".equals(value) ? R.drawable.switch_on : R.drawable.switch_off;
	}

	/**
	 * Anything but "1", null included, becomes "1", so an unknown value flips to on.
	 */
	private static String flip(String value) {
		return "1".equals(value) ? "0" : "1";
	}

	/**
	 * Answers of both the read and the save: the switches show what the server keeps.
	 */
	private ProtocolManager.ProtocolCallback settingsCallback = new ProtocolManager.ProtocolCallback() {
		@Override
		public void onStart() {
			isSubmiting = true;
			parent.showLoading(true);
		}

		@Override
		public void onSuccess(Object object) {
			isSubmiting = false;
			parent.showLoading(false);
			// The response body replaces the whole copy, so after a save the switches show the
			// values in the reply rather than the ones that were sent.
			settings = ((SettingsField) object).data;
			displaySettings();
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
			parent.goLogin();
		}
	};

	@Override
	public void onClick(View v) {
		if (v == layoutSpecialEvent || v == layoutAtMe || v == layoutShow || v == layoutDiscussAfterShow) {
			if (settings == null) {
				return;
			}
			if (isSubmiting) {
				new SinhaDialog(parent, R.string.dialog_tip, R.string.dialog_submiting_content).show();
				return;
			}
			// All four values are sent on every save, with only the tapped one flipped. For
			// example, with at_me "1" and the others "0", tapping layoutAtMe submits "0", "0",
			// "0", "0".
			parent.apiManager.submitSettings(
					v == layoutSpecialEvent ? flip(settings.noti_special_event) : settings.noti_special_event,
					v == layoutAtMe ? flip(settings.noti_at_me) : settings.noti_at_me,
					v == layoutShow ? flip(settings.noti_show) : settings.noti_show,
					v == layoutDiscussAfterShow ? flip(settings.noti_discuss_after_show) : settings.noti_discuss_after_show,
					settingsCallback);
		}
		if (v == textClearCache) {
			// Clears both the in-memory and the on-disk image caches and drops the stored
			// first-screen data, then confirms with a dialog.
			APIManager.imageLoader.clearMemoryCache();
			APIManager.imageLoader.clearDiskCache();
			SinhaApplication.sharedPrefManager.firstScreenField = null;
			new SinhaDialog(parent, R.string.dialog_tip, R.string.dialog_clear_cache_success).show();
		}
		if (v == textLogout) {
			// Nothing happens until the dialog's confirm callback runs. There the stored login is
			// cleared, the menu handler is sent message 1, and this page's activity is closed.
			new SinhaDialog(parent, parent.getString(R.string.dialog_tip), parent.getString(R.string.dialog_logout),
					new SinhaDialog.SinhaDialogCallback() {
						@Override
						public void Callback() {
							SinhaApplication.sharedPrefManager.Logout();
							SinhaApplication.menuHandler.sendMessage(SinhaApplication.menuHandler.obtainMessage(1));
							pageManager.finishActivity(parent);
						}
					}, null).show();
		}
	}
}
