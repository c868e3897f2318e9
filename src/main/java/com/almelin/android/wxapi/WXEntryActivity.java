/*
 * Activity reached in two ways: an intent from WeChat, which the SDK's handleIntent turns into an
 * onReq or onResp call on this handler, or an intent from the app carrying share extras, which
 * becomes a text share request. A response shows a success or failure toast; every path ends in
 * finish.
 */
package com.almelin.android.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.almelin.android.R;
import com.almelin.android.SinhaApplication;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * Sends a share to WeChat (extras action "shareto", shareto_content, shareto_where "1" moments or
 * "0" a friend), and shows WeChat's answer when WeChat comes back here.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// handleIntent returns false when the intent is not one WeChat sent. Only then are the
		// extras read as a share command, and the activity closes right away. Otherwise closing is
		// left to onReq or onResp.
		if (!SinhaApplication.wechatAPI.handleIntent(getIntent(), this)) {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null && "shareto".equals(bundle.getString("action"))) {
				// Only the exact value "1" picks moments. A missing or any other shareto_where
				// sends to a single chat.
				shareTo(bundle.getString("shareto_content"), "1".equals(bundle.getString("shareto_where")));
			}
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls see this intent, since the running instance is
		// reused instead of a new one being created.
		setIntent(intent);
		SinhaApplication.wechatAPI.handleIntent(intent, this);
	}

	private void shareTo(String content, boolean toTimeline) {
		WXMediaMessage message = new WXMediaMessage(new WXTextObject(content));
		message.description = content;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction is "text" plus the current time in milliseconds, so each send gets its
		// own id.
		req.transaction = "text" + System.currentTimeMillis();
		req.message = message;
		req.scene = toTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		SinhaApplication.wechatAPI.sendReq(req);
	}

	@Override
	public void onReq(BaseReq req) {
		// Incoming requests from WeChat are not acted on; the activity just closes.
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only ERR_OK counts as success. Any other code, such as a cancel or a denial, shows the
		// failure toast.
		Toast.makeText(this, resp.errCode == BaseResp.ErrCode.ERR_OK ? R.string.toast_shareto_success
				: R.string.toast_shareto_failure, Toast.LENGTH_SHORT).show();
		finish();
	}
}
