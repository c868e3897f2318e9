/*
 * Robolectric tests that send JPush broadcasts through the app's manifest registration and check
 * how the app reacts. push first checks that JPushReceiver is the first receiver matched for the
 * action with the package name as category, then sends the broadcast and idles the main looper so
 * the receiver runs before the checks. The opened-notification test sets the task list the
 * activity manager reports with opened and task, and checks which activity, if any, is started for
 * each order of tasks.
 */
package com.almelin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.almelin.android.field.ChatroomsField;
import com.almelin.android.manager.APIManager;
import com.almelin.android.manager.TransactionManager;
import com.almelin.android.page.CommonPage;
import com.almelin.android.page.NavigationPage;
import com.almelin.android.page.SplashPage;
import com.almelin.android.service.JPushReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/** Push notifications through the manifest-registered JPushReceiver. */
public class PushTest extends AppCase {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The query uses the same intent as the broadcast, so get(0) fails if nothing matches and the
	 * check fails if another receiver comes first.
	 */
	private void push(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(app.getPackageName());
		assertEquals(JPushReceiver.class.getName(),
				app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name);
		app.sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void receivedPushShowsTheBadgesAndReloadsMyChatrooms() {
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED);
		signIn(null);
		NavigationPage home = launch();
		click(home.findViewById(R.id.menu_chatroom_button));
		// This text shows while the account has joined no chatroom.
		View none = startedActivity(CommonPage.class).findViewById(R.id.my_chatrooms_no_chatroom_text);
		waitUntil("my chatrooms", () -> none.getVisibility() == View.VISIBLE);
		// The first of today's chatrooms is joined through the API rather than the screen, so only
		// the second push can make the list reload and hide the empty text.
		ChatroomsField today = (ChatroomsField) call(cb -> APIManager.getInstance().getChatroomsUpdate("", cb));
		call(cb -> APIManager.getInstance().joinChatroom(String.valueOf(today.data.list.get(0).id), cb));
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED);
		waitUntil("the reload", () -> none.getVisibility() == View.GONE);
		// After the push, both the menu's chatroom badge and the navbar badge are shown.
		assertEquals(View.VISIBLE, home.findViewById(R.id.menu_chatroom_jpush_button).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.navbar_title_menu_jpush_button).getVisibility());
	}

	@Test
	public void openedPushBringsTheAppForwardOrStartsItUnlessOnTop() {
		String mine = NavigationPage.class.getName();
		// With the app's task first in the list, nothing is started.
		opened(task("com.almelin.android", mine), task("other", "Home"));
		assertNull(shadowOf(app).getNextStartedActivity());

		// With the app's task present but behind another, NavigationPage is brought forward with
		// REORDER_TO_FRONT and the main route in transaction_route.
		opened(task("other", "Home"), task("com.almelin.android", mine));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(mine, intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		assertEquals(TransactionManager.ROUTES.main, intent.getSerializableExtra("transaction_route"));

		// With no task of the app in the list, the app is started from SplashPage.
		opened(task("other", "Home"));
		assertEquals(SplashPage.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// newer Android lists only the app's own tasks, none when it has no task
		opened();
		assertEquals(SplashPage.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Makes the activity manager report the given tasks in the given order, then sends an opened
	 * notification.
	 */
	private void opened(ActivityManager.RunningTaskInfo... tasks) {
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(tasks));
		push(JPushInterface.ACTION_NOTIFICATION_OPENED);
	}

	/**
	 * Builds a task whose top and base activity are the same component.
	 */
	private static ActivityManager.RunningTaskInfo task(String pkg, String cls) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = task.baseActivity = new ComponentName(pkg, cls);
		return task;
	}
}
