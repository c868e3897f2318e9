/*
 * Base fragment that builds its view through subclass hooks and detects the soft keyboard.
 * onCreateView binds the host BasePage, takes the root from initView, attaches a layout listener,
 * measures the status bar, and then calls findViewById and setListener. onActivityCreated runs
 * initData and reports to the host through goTargetCallback. The listener fires onShowKeyboard or
 * onHideKeyboard when the hidden window height crosses the status bar height.
 */
package com.almelin.android.base;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.almelin.android.manager.PageManager;

import java.lang.reflect.Field;

public abstract class BaseFragment extends Fragment implements
		View.OnClickListener {
	public PageManager pageManager;
	public BasePage parent;
	public View rootView;
	public LayoutInflater inflater;
	public boolean isShowKeyboard;
	public int keyboardHeight;
	public int statusBarHeight;
	public String fragmentTitle = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The host must be a BasePage, or this cast throws. parent is set before
		// getStatusBarHeight, which reads its resources.
		parent = (BasePage) getActivity();
		pageManager = PageManager.getInstance();
		this.inflater = inflater;

		this.rootView = initView();
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(
				globalLayoutListener);
		this.statusBarHeight = getStatusBarHeight();

		findViewById(rootView);
		setListener();

		return rootView;
	}

	public void onShowKeyboard() {
	}

	public void onHideKeyboard() {
	}

	private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			Rect r = new Rect();
			rootView.getWindowVisibleDisplayFrame(r);
			int screenHeight = rootView.getRootView().getHeight();
			// The root height the visible frame leaves out: a 1920 root with a 75..1920 frame
			// gives 75, and a 75..1100 frame gives 895.
			int heightDiff = screenHeight - (r.bottom - r.top);

			// Recorded only once: a 895 gap with a 75 status bar gives 820, which is kept from
			// then on.
			if (keyboardHeight == 0 && heightDiff > statusBarHeight) {
				keyboardHeight = heightDiff - statusBarHeight;
			}

			// Callbacks fire only when the state changes, not on every layout pass.
			if (isShowKeyboard) {
				if (heightDiff <= statusBarHeight) {
					isShowKeyboard = false;
					onHideKeyboard();
				}
			} else {
				if (heightDiff > statusBarHeight) {
					isShowKeyboard = true;
					onShowKeyboard();
				}
			}
		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removed while the view is still attached, so from the window's observer it joined
		rootView.getViewTreeObserver().removeGlobalOnLayoutListener(
				globalLayoutListener);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public int getStatusBarHeight() {
		// Reads the platform's internal status-bar dimension id by reflection and resolves it to
		// pixels. Any failure prints the trace and yields 0.
		try {
			Class c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			return parent.getResources().getDimensionPixelSize(x);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return 0;
	}

	/**
	 * 加载视图
	 */
	protected abstract View initView();

	/**
	 * 获取视图组件
	 */
	protected abstract void findViewById(View rootView);

	/**
	 * 加载数据
	 */
	protected abstract void initData(Bundle savedInstanceState);

	/**
	 * 设置事件监听
	 */
	protected abstract void setListener();

	/**
	 * 视图点击监听
	 */
	@Override
	public abstract void onClick(View view);

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after the view exists, so initData can fill the views found in findViewById.
		initData(savedInstanceState);

		if (getActivity() instanceof BasePage) {
			((BasePage) getActivity()).goTargetCallback(this);
		}
	}

	/**
	 * 设置标题
	 * 
	 * @param title
	 */
	public void setTitle(int title) {
		setTitle(getString(title));
	}

	public void setTitle(String title) {
		fragmentTitle = title;
	}

	public String getTitle() {
		return fragmentTitle;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
