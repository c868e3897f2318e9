/*
 * Static helpers shared across the app: a network check, a tap throttle, soft-keyboard control, a
 * round bitmap crop, date formatting, dp-to-pixel conversion and a dialog shortcut. The network
 * check and the dp conversion read from SinhaApplication.APP, so it must be set before they are
 * called.
 */
package com.almelin.android.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.almelin.android.SinhaApplication;
import com.almelin.android.view.SinhaDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Utils {

	/** a tap sooner than this after the last allowed one is ignored */
	private static final long CLICK_INTERVAL = 500;
	private static long lastClickTime = 0;

	public static boolean CheckNetwork() {
		ConnectivityManager manager = (ConnectivityManager) SinhaApplication.APP
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * One timestamp is shared by every caller, so a tap anywhere blocks taps everywhere for 500
	 * ms, and rejected taps do not move it. Taps at t, t+300 and t+600 give true, false, true.
	 */
	public static boolean allowClicked() {
		long now = System.currentTimeMillis();
		if (now - lastClickTime < CLICK_INTERVAL) {
			return false;
		}
		lastClickTime = now;
		return true;
	}

	public static void hideKeyboard(Activity activity) {
		showHideKeyboard(activity, false);
	}

	public static void showHideKeyboard(Activity activity, boolean show) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = activity.getCurrentFocus();
		// Without a focused view there is no window token to hide from and no view to show the
		// keyboard for, so the call does nothing.
		if (imm == null || focus == null) {
			return;
		}
		if (show) {
			imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
		} else {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * A round copy of the bitmap, cut from its centre.
	 */
	public static Bitmap makeRoundedBitmap(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// SRC_IN keeps bitmap pixels only where the circle was drawn. For example, a 300x200
		// bitmap gives size 200 and a source rect from 50,0 to 250,200.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}

	public static String formatDate(String pattern, Calendar calendar) {
		return new SimpleDateFormat(pattern, Locale.SIMPLIFIED_CHINESE).format(calendar.getTime());
	}

	public static int dip2px(float dip) {
		float density = SinhaApplication.APP.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel: 25 dp at density 1.5 gives 37.5
		// + 0.5 = 38 px.
		return (int) (dip * density + 0.5f);
	}

	public static void Dialog(Context context, String title, String content) {
		new SinhaDialog(context, title, content).show();
	}
}
