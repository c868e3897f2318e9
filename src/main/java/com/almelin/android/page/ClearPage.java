/*
 * Hosts a single fragment in a bare layout without the common frame, records the layout's
 * container id, shows beginFragment when one was given, and copies each shown BaseFragment's title
 * to the page.
 */
package com.almelin.android.page;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.almelin.android.R;
import com.almelin.android.base.BaseFragment;
import com.almelin.android.base.BasePage;

/**
 * Not framed pages
 * 
 */
public class ClearPage extends BasePage {

	@Override
	public void loadLayout() {
		this.setContentView(R.layout.clear_page);
		this.idLayoutContent = R.id.clear_content_layout;

		if (beginFragment != null)
			this.goTarget(beginFragment);
	}

	@Override
	public void findViewById() {

	}

	@Override
	public void setListener() {

	}

	@Override
	public void loadMain(Bundle savedInstanceState) {

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void goTargetCallback(Fragment fragment) {
		// Fragments that are not BaseFragments leave the title unchanged.
		if (fragment instanceof BaseFragment) {
			this.setTitle(((BaseFragment) fragment).getTitle());
		}
	}

}
