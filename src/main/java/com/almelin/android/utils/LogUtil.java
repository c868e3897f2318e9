/*
 * Wraps Log.e and Log.i under one shared tag; isShow is constant true, so both always log.
 */
package com.almelin.android.utils;

import android.util.Log;

/**
 * 日志工具类
 */
public class LogUtil {
	
	public static String TAG = "AlmeLin";
	
	private final static boolean isShow = true;
	
	public static void e(String content) {
		if (isShow) {
			Log.e(TAG, content);
		}
	}
	
	public static void i(String content) {
		if (isShow) {
			Log.i(TAG, content);
		}
	}

}
