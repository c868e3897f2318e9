// Stand-in for the WeChat SDK (com.tencent.mm.sdk): plays an installed WeChat that keeps the last request and answers it by starting <package>.wxapi.WXEntryActivity.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXTextObject;

public class WXAPIFactory {

    private static BaseReq lastRequest;

    /**
     * The app id and checkSignature are ignored here, while the SDK uses them to register the app
     * and to check WeChat's signature.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXAPI(context);
    }

    public static BaseReq getLastRequest() {
        return lastRequest;
    }

    private static class WXAPI implements IWXAPI {

        private final Context context;

        WXAPI(Context context) {
            this.context = context;
        }

        @Override
        public boolean registerApp(String appId) {
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            // This is always true here. The SDK checks whether WeChat is installed.
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            lastRequest = req;
            int errCode = BaseResp.ErrCode.ERR_SENT_FAILED;
            if (req instanceof SendMessageToWX.Req) {
                SendMessageToWX.Req send = (SendMessageToWX.Req) req;
                if (send.message != null && send.message.mediaObject instanceof WXTextObject
                        && !TextUtils.isEmpty(((WXTextObject) send.message.mediaObject).text)) {
                    errCode = BaseResp.ErrCode.ERR_OK;
                }
            }
            Intent answer = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity");
            answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            answer.putExtra("_wxapi_baseresp_errcode", errCode);
            context.startActivity(answer);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra("_wxapi_baseresp_errcode")) {
                return false;
            }
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.errCode = intent.getIntExtra("_wxapi_baseresp_errcode", BaseResp.ErrCode.ERR_COMM);
            if (handler != null) {
                handler.onResp(resp);
            }
            return true;
        }
    }
}
