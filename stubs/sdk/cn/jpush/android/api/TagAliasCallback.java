// Stand-in for the push SDK (cn.jpush): the listener of setting an alias or tags; the app passes none.
package cn.jpush.android.api;

public interface TagAliasCallback {
}
