/*
 * Reacts to push broadcasts. When a notification arrives, three app-wide handlers are told to
 * refresh with message code 2. When a notification is opened, the app is brought forward. showHome
 * either moves an existing task of this app to the front at the main navigation route, or
 * cold-starts the app through the splash page when none of the recent tasks belong to it. Boot and
 * media-mounted broadcasts are matched but do nothing.
 */
package com.almelin.android.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import cn.jpush.android.api.JPushInterface;

import com.almelin.android.SinhaApplication;
import com.almelin.android.manager.TransactionManager;
import com.almelin.android.page.NavigationPage;
import com.almelin.android.page.SplashPage;

import java.util.List;

public class JPushReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
		}
		if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
		}
		if (action.equals(JPushInterface.ACTION_NOTIFICATION_OPENED)) {
			showHome(context);
		}
		if (action.equals(JPushInterface.ACTION_NOTIFICATION_RECEIVED)) {
			// Each handler gets its own Message obtained from that handler, because a Message
			// can't be queued twice; all three receive the same what code 2.
			Message msg = SinhaApplication.menuHandler.obtainMessage(2);
			SinhaApplication.menuHandler.sendMessage(msg);
			msg = SinhaApplication.homeHandler.obtainMessage(2);
			SinhaApplication.homeHandler.sendMessage(msg);
			msg = SinhaApplication.myChatroomHandler.obtainMessage(2);
			SinhaApplication.myChatroomHandler.sendMessage(msg);
		}
	}
	
	/**
	 * 显示首页
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	private void showHome(Context context) {
		boolean runNew = true;
		ActivityManager am = (ActivityManager) SinhaApplication.APP.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> top = am.getRunningTasks(1);
		// If the app's own activity is already on top, nothing is started. Newer Android lists
		// only the caller's own tasks, so the list is empty when the app has none.
		if (top.isEmpty() || !SinhaApplication.packageName.equals(top.get(0).topActivity.getPackageName())) {
			String packageName = "";
			// Up to five recent tasks are scanned, and the first whose base activity belongs to
			// this app is reused instead of starting a fresh launch.
			List<RunningTaskInfo> list = am.getRunningTasks(5);
			for (RunningTaskInfo task : list) {
				packageName = task.baseActivity.getPackageName();
				if (!SinhaApplication.packageName.equals(packageName)) {
					continue;
				}
				Bundle bundle = new Bundle();
				bundle.putSerializable("transaction_route", TransactionManager.ROUTES.main);
				Intent intent = new Intent(context, NavigationPage.class);
				intent.putExtras(bundle);
				// REORDER_TO_FRONT brings an existing NavigationPage forward instead of stacking a
				// new one; NEW_TASK is needed because a receiver context is not an activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				context.startActivity(intent);
				runNew = false;
				break;
			}
			// Reached only when no listed task's base activity came from this app, so the app
			// starts from its splash page.
			if (runNew) {
				Intent intent = new Intent(context, SplashPage.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				SinhaApplication.APP.startActivity(intent);
			}
		}
	}
	
}
