/*
 * Base activity that steps through a route of fragment classes inside one content container.
 * onCreate reads the route and start index from the intent extras and builds the starting
 * fragment. It then sets up the managers, registers the activity with PageManager, and calls
 * loadLayout, findViewById, setListener and loadMain in that order. nextTarget walks the route by
 * index, goTarget swaps fragments onto the back stack, and replaceTarget swaps without it. A
 * reference-counted overlay shows loading, and the back key pops fragments or finishes the
 * activity.
 */
package com.almelin.android.base;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.lidroid.xutils.HttpUtils;
import com.almelin.android.R;
import com.almelin.android.SinhaApplication;
import com.almelin.android.manager.APIManager;
import com.almelin.android.manager.PageManager;
import com.almelin.android.manager.TransactionManager;
import com.almelin.android.page.CommonPage;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public abstract class BasePage extends FragmentActivity implements
		View.OnClickListener {
	public final static String BUNDLE_NAME_ROUTE = "transaction_route";
	public final static String BUNDLE_NAME_TARGET = "transaction_target";

	public LayoutInflater inflater;
	public PageManager pageManager;
	public TransactionManager transactionManager;
	public FragmentManager fragmentManager;
	public APIManager apiManager;
	public HttpUtils httpUtils;

	/**
	 * Container id for fragment swaps. While it is 0, swaps only show a toast, so a subclass must
	 * assign it before navigating.
	 */
	public int idLayoutContent = 0;
	/**
	 * Ordered fragment classes to step through; null when the intent carried no route.
	 */
	public ArrayList<Object> transactionRoute = null;

	private View layoutLoading;
	/**
	 * Number of showLoading(true) calls not yet matched by showLoading(false).
	 */
	public int countShowLoading = 0;
	/**
	 * The route's text form, used as the back stack entry name on every goTarget.
	 */
	public String transactionTag = "";
	/**
	 * Index into transactionRoute of the fragment nextTarget will show next.
	 */
	public int transactionTarget = 0;
	public BaseFragment beginFragment = null;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Uses a 30-second connection timeout.
		httpUtils = new HttpUtils(30000, "AlmeLin");
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.getSerializable(BUNDLE_NAME_ROUTE) != null) {
				transactionRoute = (ArrayList<Object>) bundle
						.getSerializable(BUNDLE_NAME_ROUTE);
				transactionTag = transactionRoute.toString();
			}
			// getInt yields 0 when the key is absent, so a missing target starts at the first
			// route entry.
			transactionTarget = bundle.getInt(BUNDLE_NAME_TARGET);
		}

		// Any failure to build the starting fragment is swallowed and leaves beginFragment null.
		// This covers an index out of range, a class that is not a BaseFragment, or one without a
		// public no-arg constructor.
		if (transactionRoute != null && transactionTarget > -1) {
			try {
				Class<?> beginClass = (Class<?>) transactionRoute
						.get(transactionTarget);
				beginFragment = (BaseFragment) beginClass.newInstance();
			} catch (Exception ex) {
			}
		}

		transactionManager = new TransactionManager(transactionRoute);
		pageManager = PageManager.getInstance();
		pageManager.addActivity(this);
		fragmentManager = getSupportFragmentManager();
		apiManager = APIManager.getInstance();
		inflater = LayoutInflater.from(this);

		// Runs last so the subclass hooks can use every manager and the inflater set above.
		initPage(savedInstanceState);
	}

	private void initPage(Bundle savedInstanceState) {
		loadLayout();
		findViewById();
		setListener();
		loadMain(savedInstanceState);
	}

	/**
	 * 加载视图
	 */
	public abstract void loadLayout();

	/**
	 * 获取视图组件
	 */
	public abstract void findViewById();

	/**
	 * 加载数据
	 */
	public abstract void loadMain(Bundle savedInstanceState);

	/**
	 * 设置事件监听
	 */
	public abstract void setListener();

	/**
	 * 视图点击监听
	 */
	@Override
	public abstract void onClick(View view);

	/**
	 * Called by each BaseFragment from onActivityCreated, after its initData.
	 */
	public abstract void goTargetCallback(Fragment goTargetFragment);

	/**
	 * 处理事务至下一个目标
	 */
	public void nextTarget() {
		nextTarget(null, idLayoutContent);
	}

	/**
	 * 处理事务至下一个目标
	 */
	public void nextTarget(int idLayoutContent) {
		nextTarget(null, idLayoutContent);
	}

	/**
	 * 处理事务至下一个目标
	 */
	public void nextTarget(Bundle bundle, int idLayoutContent) {
		// Post-increment: with target 1 on a 3-entry route, this shows entry 1 and leaves the
		// index at 2. Past the end nothing is shown, but the index still grows. Requires a
		// non-null route.
		int target = transactionTarget++;
		if (target < transactionRoute.size()) {
			try {
				Class<?> targetClass = (Class<?>) transactionRoute.get(target);
				BaseFragment targetFragment = (BaseFragment) targetClass
						.newInstance();
				targetFragment.setArguments(bundle);
				goTarget(targetFragment, idLayoutContent);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * 跳转至目标页面
	 */
	public void goTarget(Fragment fragment) {
		goTarget(fragment, idLayoutContent);
	}

	/**
	 * 跳转至目标页面
	 */
	public void goTarget(Fragment fragment, int idLayoutContent) {
		if (idLayoutContent != 0) {
			FragmentTransaction fraTransaction = fragmentManager
					.beginTransaction();
			// The named entry lets back pop this swap, and dispatchKeyEvent counts these entries.
			fraTransaction.addToBackStack(transactionTag);
			fraTransaction.replace(idLayoutContent, fragment);
			fraTransaction.commit();
		} else {
			Toast.makeText(this, R.string.toast_unknow_container,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 替换页面与跳转不同在于不能返回上一页面
	 */
	public void replaceTarget(Fragment fragment) {
		replaceTarget(fragment, idLayoutContent);
	}

	public void replaceTarget(Fragment fragment, int idLayoutContent) {
		if (idLayoutContent != 0) {
			FragmentTransaction fraTransaction = fragmentManager
					.beginTransaction();
			// Adds no back stack entry, so back cannot return to the fragment this replaces.
			fraTransaction.replace(idLayoutContent, fragment);
			fraTransaction.commit();
		} else {
			Toast.makeText(this, R.string.toast_unknow_container,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 返回上一层页面
	 */
	public void goBack() {
		// Simulates a back key release so it takes the same path as the hardware key through
		// dispatchKeyEvent.
		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * 返回登陆界面
	 */
	public void goLogin() {
		SinhaApplication.sharedPrefManager.Logout();
		// After Logout, sends message 1 to menuHandler, then opens CommonPage at index 0 of the
		// account route.
		Message msg = SinhaApplication.menuHandler
				.obtainMessage(1);
		SinhaApplication.menuHandler.sendMessage(msg);
		Bundle bundle = new Bundle();
		bundle.putSerializable(BUNDLE_NAME_ROUTE,
				TransactionManager.ROUTES.account);
		bundle.putInt(BUNDLE_NAME_TARGET, 0);
		pageManager.goActivity(CommonPage.class, bundle);
	}

	/**
	 * 显示Loading提示
	 */
	public void showLoading(boolean aciton) {
		showLoading(aciton, false);
	}

	/**
	 * 显示Loading提示
	 */
	@SuppressLint("InflateParams")
	public void showLoading(boolean aciton, boolean fullScreen) {
		// The overlay is inflated and added over the content only once, hidden, on first use.
		// Later calls reuse it.
		if (layoutLoading == null) {
			layoutLoading = inflater.inflate(R.layout.loading, null);
			layoutLoading.setVisibility(View.GONE);
			addContentView(layoutLoading, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		if (aciton) {
			View viewLoadingBackground = layoutLoading
					.findViewById(R.id.loading_background);
			View viewLoadingBox = layoutLoading.findViewById(R.id.loading_box);

			// Full screen dims the whole background and leaves the box clear. Otherwise only the
			// box is drawn, over a clear background.
			if (fullScreen) {
				viewLoadingBackground
						.setBackgroundResource(R.color.background_alpha);
				viewLoadingBox.setBackgroundResource(R.color.transparent);
			} else {
				viewLoadingBackground
						.setBackgroundResource(R.color.transparent);
				viewLoadingBox.setBackgroundResource(R.drawable.loading_box);
			}

			// Shows and hides nest: two shows then one hide leave the count at 1 and the overlay
			// visible. Only the hide that reaches 0 hides it, and extra hides stay clamped at 0.
			countShowLoading++;
			layoutLoading.setVisibility(View.VISIBLE);
		} else {
			countShowLoading--;
			if (countShowLoading < 0) {
				countShowLoading = 0;
			}
			if (countShowLoading == 0) {
				layoutLoading.setVisibility(View.GONE);
			}
		}
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	private void checkOnTop() {
		ActivityManager mActivityManager = (ActivityManager) SinhaApplication.APP
				.getSystemService(Context.ACTIVITY_SERVICE);
		ComponentName cn = mActivityManager.getRunningTasks(1).get(0).topActivity;
		SinhaApplication.packageName.equals(cn.getPackageName());
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		// Only the back key release is handled here. Other events, including the back key press,
		// go to the default dispatch.
		if (KeyEvent.ACTION_UP == event.getAction()
				&& KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
			// With one entry or none, back finishes the activity, so the first swapped fragment is
			// never popped off.
			if (fragmentManager.getBackStackEntryCount() > 1) {
				onBackPressed();
			} else {
				PageManager.getInstance().finishActivity(this);
				// If this was the last activity PageManager tracked, the whole app exits.
				if (PageManager.activityStack.size() == 0) {
					PageManager.getInstance().AppExit(SinhaApplication.APP);
				}
			}
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The push and analytics SDKs are told of each resume here and of each pause in onPause.
		JPushInterface.onResume(this);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
		MobclickAgent.onPause(this);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
