package com.almelin.android.page;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;

import com.almelin.android.R;
import com.almelin.android.base.BasePage;
import com.almelin.android.manager.TransactionManager;

/**
 * The launcher: shows the splash for a moment, then opens the main route and closes.
 */
public class SplashPage extends BasePage {
	public static final long SPLASH_TIME = 1500;

	private Handler handler = new Handler();

	@Override
	public void loadLayout() {
		setContentView(R.layout.splash);
	}

	@Override
	public void findViewById() {
	}

	@Override
	public void setListener() {
	}

	@Override
	public void loadMain(Bundle savedInstanceState) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// back on the splash has finished it and left the app
				if (!isFinishing()) {
					goHome();
				}
			}
		}, SPLASH_TIME);
	}

	private void goHome() {
		Bundle bundle = new Bundle();
		bundle.putSerializable(BUNDLE_NAME_ROUTE, TransactionManager.ROUTES.main);
		pageManager.goActivity(NavigationPage.class, bundle);
		pageManager.finishActivity(this);
	}

	@Override
	public void goTargetCallback(Fragment fragment) {
	}

	@Override
	public void onClick(View view) {
	}
}
