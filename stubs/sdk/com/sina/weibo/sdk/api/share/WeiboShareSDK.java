// Stand-in for the Weibo SDK (com.sina.weibo.sdk): plays an installed Weibo that authorizes when no token is given and answers a share by restarting the calling activity.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.utils.Utility;

import java.util.Random;

public class WeiboShareSDK {

    private static SendMultiMessageToWeiboRequest lastRequest;

    /**
     * The context and app key are ignored here, unlike the SDK, which builds its share API from
     * them.
     */
    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new ShareAPI();
    }

    /**
     * This method is not in the SDK. It gives the request last passed to sendRequest, or null
     * before any.
     */
    public static SendMultiMessageToWeiboRequest getLastRequest() {
        return lastRequest;
    }

    private static class ShareAPI implements IWeiboShareAPI {

        @Override
        public boolean registerApp() {
            return true;
        }

        @Override
        public boolean isWeiboAppInstalled() {
            // This is always true in this stub, unlike the SDK, which checks whether the Weibo app
            // is installed.
            return true;
        }

        @Override
        public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
            if (intent == null || !intent.hasExtra("_weibo_resp_errcode")) {
                return false;
            }
            BaseResponse resp = new BaseResponse();
            resp.errCode = intent.getIntExtra("_weibo_resp_errcode", 0);
            if (handler != null) {
                handler.onResponse(resp);
            }
            return true;
        }

        @Override
        public boolean sendRequest(final Activity activity, final SendMultiMessageToWeiboRequest request,
                                   AuthInfo authInfo, String token, final WeiboAuthListener listener) {
            lastRequest = request;
            Handler main = new Handler(Looper.getMainLooper());
            if (TextUtils.isEmpty(token) && listener != null) {
                final Bundle values = new Bundle();
                values.putString("access_token", Utility.generateGUID());
                values.putString("uid", String.valueOf(1000000000L + new Random().nextInt(1000000000)));
                values.putString("expires_in", "2592000");
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(values);
                    }
                });
            }
            boolean hasContent = request != null && request.multiMessage != null
                    && (request.multiMessage.textObject != null || request.multiMessage.mediaObject != null);
            final Intent answer = new Intent(activity, activity.getClass());
            answer.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            answer.putExtra("_weibo_resp_errcode", hasContent ? 0 : 2);
            main.post(new Runnable() {
                @Override
                public void run() {
                    activity.startActivity(answer);
                }
            });
            return true;
        }
    }
}
