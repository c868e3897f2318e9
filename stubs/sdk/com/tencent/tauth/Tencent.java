// Stand-in for the QQ SDK (com.tencent.tauth): plays an installed QQ that keeps the last share and answers it on the main looper.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class Tencent {

    private static Bundle lastShare;

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public boolean isReady() {
        return true;
    }

    public void shareToQQ(Activity activity, final Bundle params, final IUiListener listener) {
        lastShare = params;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (params != null && !TextUtils.isEmpty(params.getString("title"))
                        && !TextUtils.isEmpty(params.getString("targetUrl"))) {
                    listener.onComplete(params);
                } else {
                    // a share needs a title and a targetUrl
                    listener.onError(new UiError());
                }
            }
        });
    }

    public static Bundle getLastShare() {
        return lastShare;
    }
}
