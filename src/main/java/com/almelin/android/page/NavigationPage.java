/*
 * Hosts the app's sliding-menu screen: loadLayout sets the layout, records the center container
 * id, builds the sliding menu and then shows beginFragment if one was supplied. The menu view is
 * kept in a static field of SinhaApplication, and MenuFragment is placed in the left pane.
 * onNewIntent later uses the fragment in that left pane as the Weibo share response handler.
 */
package com.almelin.android.page;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.almelin.android.R;
import com.almelin.android.SinhaApplication;
import com.almelin.android.base.BasePage;
import com.almelin.android.view.SinhaSlidingMenu;
import com.sina.weibo.sdk.api.share.IWeiboHandler;

public class NavigationPage extends BasePage {

	@Override
	public void findViewById() {
	}

	@Override
	public void setListener() {
	}

	@SuppressLint("InflateParams")
	@Override
	public void loadMain(Bundle savedInstanceState) {

	}

	@Override
	public void loadLayout() {
		this.setContentView(R.layout.navigation);
		this.idLayoutContent = R.id.navigation_center;
		this.initSlidingMenu();
		if (this.beginFragment != null) {
			this.goTarget(this.beginFragment);
		}
	}

	@Override
	public void goTargetCallback(final Fragment fragment) {
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The left-pane fragment is cast to IWeiboHandler.Response, so whatever sits in
		// navigation_left (MenuFragment after initSlidingMenu) must implement that interface or a
		// ClassCastException is thrown.
		super.onNewIntent(intent);
		// 微博分享的返回
		SinhaApplication.weiboShareAPI.handleWeiboResponse(intent,
				(IWeiboHandler.Response) fragmentManager.findFragmentById(R.id.navigation_left));
	}

	@SuppressLint("InflateParams")
	private void initSlidingMenu() {
		SinhaApplication.slidingMenu = (SinhaSlidingMenu) findViewById(R.id.navigation_content);
		SinhaApplication.slidingMenu.addViews(this.getLayoutInflater().inflate(R.layout.navigation_left, null), this
				.getLayoutInflater().inflate(R.layout.navigation_center, null), this.getLayoutInflater().inflate(
				R.layout.navigation_right, null));
		// Built in a fixed order: three inflated panes (left, center, right) are handed to the
		// menu before the left fragment is placed into navigation_left.
		SinhaApplication.slidingMenu.setCanSliding(true, false);
		this.replaceTarget(new MenuFragment(), R.id.navigation_left);
	}

	@Override
	public void onClick(final View v) {
	}
}
