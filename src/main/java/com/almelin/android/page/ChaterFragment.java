/*
 * Shows one chat member's profile from accountField, which the caller sets before showing the
 * fragment, as ChatersFragment does. initView puts the nickname in the title, and initData fills
 * the avatar, nickname, gender and residence. Tapping the avatar opens an image viewer with that
 * single picture. Tapping the report row pushes a ReportFragment carrying the member's id. The
 * "other" row is hidden when the profile belongs to the signed-in account.
 */
package com.almelin.android.page;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almelin.android.R;
import com.almelin.android.SinhaApplication;
import com.almelin.android.base.BaseFragment;
import com.almelin.android.field.AccountField;
import com.almelin.android.imageviewer.ImagePageViewer;
import com.almelin.android.manager.APIManager;
import com.almelin.android.utils.Utils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ChaterFragment extends BaseFragment {
	private ImageView imageAvatar;
	private TextView textNickname;
	private TextView textGender;
	private TextView textResidence;
	private LinearLayout layoutOther;
	private LinearLayout layoutReport;
	
	/**
	 * Assign this before the fragment is shown. While it is null, the title keeps the default
	 * string and the profile fields stay unfilled.
	 */
	public AccountField accountField;
	
	@SuppressLint("InflateParams")
	@Override
	protected View initView() {
		setTitle(R.string.chater_title_text);
		// A known account replaces the default title with its nickname.
		if (accountField!=null)
			setTitle(accountField.nickname);
		
		View view = inflater.inflate(R.layout.chater, null);
		return view;
	}

	@Override
	protected void findViewById(View view) {
		imageAvatar = (ImageView)view.findViewById(R.id.chater_avatar_image);
		textNickname = (TextView)view.findViewById(R.id.chater_nickname_text);
		textGender = (TextView)view.findViewById(R.id.chater_gender_text);
		textResidence = (TextView)view.findViewById(R.id.chater_residence_text);
		layoutOther = (LinearLayout)view.findViewById(R.id.chater_other_layout);
		layoutReport = (LinearLayout)view.findViewById(R.id.chater_report_layout);
	}

	@Override
	protected void setListener() {
		imageAvatar.setOnClickListener(this);
		layoutOther.setOnClickListener(this);
		layoutReport.setOnClickListener(this);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		displayChater();
	}
	
	private void displayChater() {
		if (accountField!=null) {
			if (!TextUtils.isEmpty(accountField.avatar)) {
				// The avatar loads asynchronously through the shared loader in APIManager. Only
				// the completion callback does anything.
				APIManager.imageLoader.displayImage(accountField.avatar, imageAvatar, APIManager.avatarLoaderOptions,
						new ImageLoadingListener() {
	                       	@Override
	                       	public void onLoadingStarted(String imageUri, View view) {
                       		}
                       		@Override
                       		public void onLoadingFailed(String imageUri, View view,
                            		FailReason failReason) {
                       		}
                       		@Override
                       		public void onLoadingComplete(String imageUri, View view,
                            		Bitmap loadedImage) {
	                       		// The finished bitmap is rounded by Utils.makeRoundedBitmap and
	                       		// then set on the view, replacing the image the loader showed.
	                       		if (loadedImage!=null) {
	                       			Bitmap roundBitmap = Utils.makeRoundedBitmap(loadedImage);
	                       			((ImageView)view).setImageBitmap(roundBitmap);
	                       		}
                       		}
	                       	@Override
	                       	public void onLoadingCancelled(String imageUri, View view) {
                       		}
               			});
			}
			
			textNickname.setText(accountField.nickname);
			
			// Enum.valueOf needs the gender string to match a GenderCode constant name exactly.
			// Any other string throws IllegalArgumentException, and null throws
			// NullPointerException.
			textGender.setText(AccountField.GenderCode.valueOf(accountField.gender).toString());
			
			textResidence.setText(accountField.favloc);
			
			// Comparing against the signed-in id from sharedPrefManager.accountConfig hides the
			// "other" row on the user's own profile.
			if (accountField.id==SinhaApplication.sharedPrefManager.accountConfig.id)
				layoutOther.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v == imageAvatar) {
			// ImagePageViewer receives a one-element "thumbs" array holding the avatar address.
			String[] thumbs = new String[1];
			thumbs[0] = accountField.avatar;
			
			Bundle bundle = new Bundle();
			bundle.putStringArray("thumbs", thumbs);
			
			Intent intent = new Intent(parent, ImagePageViewer.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
		
		if (v == layoutReport) {
			if (accountField!=null) {
				ReportFragment reportFragment = new ReportFragment();
				// ReportFragment takes the id as a string, for example id 42 becomes "42".
				reportFragment.userId = String.valueOf(accountField.id);
				parent.goTarget(reportFragment);
			}
		}
	}
}
