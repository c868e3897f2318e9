// Stand-in for the analytics SDK (com.umeng.analytics): notes which page is shown; sends nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    private static String currentPage;

    public static void onResume(Context context) {
        currentPage = context.getClass().getName();
    }

    public static void onPause(Context context) {
        if (context.getClass().getName().equals(currentPage)) {
            currentPage = null;
        }
    }
}
