// Stand-in for the push SDK (cn.jpush): keeps the alias and tags it is given.
package cn.jpush.android.api;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {

    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

    private static String alias;
    private static Set<String> tags;

    public static void init(Context context) {
    }

    public static void setAlias(Context context, String alias, TagAliasCallback callback) {
        JPushInterface.alias = alias;
    }

    public static void setTags(Context context, Set<String> tags, TagAliasCallback callback) {
        JPushInterface.tags = tags != null ? new LinkedHashSet<String>(tags) : null;
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static String getAlias() {
        return alias;
    }
}
