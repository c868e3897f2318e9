package com.almelin.android.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.almelin.android.SinhaApplication;

import java.util.Stack;

/**
 * Keeps the app's activities in the order they were opened and opens new ones from the top one.
 */
public class PageManager {
	public static Stack<Activity> activityStack = new Stack<Activity>();
	private static PageManager instance;

	public static PageManager getInstance() {
		if (instance == null) {
			instance = new PageManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/**
	 * Finishes the top activity.
	 */
	public void finishActivity() {
		if (!activityStack.isEmpty()) {
			finishActivity(activityStack.lastElement());
		}
	}

	public void finishActivity(Activity activity) {
		if (activity != null) {
			activityStack.remove(activity);
			activity.finish();
		}
	}

	public void goActivity(Class<?> cls) {
		goActivity(cls, null);
	}

	/**
	 * The bundle becomes the intent's extras. Started from the top activity still running, else
	 * from the application in a new task.
	 */
	public void goActivity(Class<?> cls, Bundle bundle) {
		Context context = SinhaApplication.APP;
		for (int i = activityStack.size() - 1; i >= 0; i--) {
			if (!activityStack.get(i).isFinishing()) {
				context = activityStack.get(i);
				break;
			}
		}
		Intent intent = new Intent(context, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Finishes every activity left; the process itself goes on.
	 */
	public void AppExit(Context context) {
		while (!activityStack.isEmpty()) {
			activityStack.pop().finish();
		}
	}
}
