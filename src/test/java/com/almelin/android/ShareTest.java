/*
 * Robolectric tests of the share panel on the navigation page and each target it offers. share
 * opens the panel from the menu, taps a target and checks that the panel closes; panel reads the
 * visibility of the view two levels above the cancel text. For WeChat, Weibo and QQ the tests read
 * the last request kept by WXAPIFactory, WeiboShareSDK and Tencent, then play back the answer, by
 * starting WXEntryActivity again or by calling onNewIntent, and look for the success toast or
 * dialog. Douban loads a web page with the text and link as query parameters, and the link target
 * copies both to the clipboard.
 */
package com.almelin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.almelin.android.page.NavigationPage;
import com.almelin.android.page.ShareToDoubanPage;
import com.almelin.android.utils.WeiboAccessTokenKeeper;
import com.almelin.android.view.SinhaDialog;
import com.almelin.android.wxapi.WXEntryActivity;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The share panel and its services. */
public class ShareTest extends AppCase {

	/**
	 * Set by launch at the start of each test.
	 */
	private NavigationPage nav;

	/**
	 * The panel root is taken as the grandparent of the cancel text, so this depends on that
	 * nesting in the layout.
	 */
	private int panel() {
		return ((View) nav.findViewById(R.id.shareto_cancel_text).getParent().getParent()).getVisibility();
	}

	private void share(int button) {
		click(nav.findViewById(R.id.menu_share_to_button));
		assertEquals(View.VISIBLE, panel());
		click(nav.findViewById(button));
		assertEquals(View.GONE, panel());
	}

	@Test
	public void weChatFriendAndMomentsGoThroughWXEntryActivity() {
		nav = launch();
		// Runs once for friends and once for moments, choosing the button that matches each scene.
		for (int scene : new int[] { SendMessageToWX.Req.WXSceneSession, SendMessageToWX.Req.WXSceneTimeline }) {
			share(scene == SendMessageToWX.Req.WXSceneSession ? R.id.shareto_wechat_button : R.id.shareto_circle_button);
			// The first WXEntryActivity sends the request and finishes straight away.
			assertTrue(startedActivity(WXEntryActivity.class).isFinishing());
			SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
			assertEquals(scene, req.scene);
			assertEquals(nav.getString(R.string.app_name), ((WXTextObject) req.message.mediaObject).text);
			// The next WXEntryActivity handles the answer: it shows the success toast and
			// finishes.
			WXEntryActivity answer = startedActivity(WXEntryActivity.class);
			assertEquals(nav.getString(R.string.toast_shareto_success), ShadowToast.getTextOfLatestToast());
			assertTrue(answer.isFinishing());
		}
	}

	@Test
	public void weiboQqDoubanAndCopyLink() {
		nav = launch();
		// No Weibo token is stored before the first share, and one is stored after it.
		assertNull(WeiboAccessTokenKeeper.readAccessToken(nav));
		share(R.id.shareto_weibo_button);
		SendMultiMessageToWeiboRequest weibo = WeiboShareSDK.getLastRequest();
		assertEquals(nav.getString(R.string.shareto_content_4), weibo.multiMessage.textObject.text);
		WebpageObject page = (WebpageObject) weibo.multiMessage.mediaObject;
		assertEquals(nav.getString(R.string.shareto_content_1), page.title);
		assertEquals(nav.getString(R.string.shareto_link), page.actionUrl);
		assertNotNull(WeiboAccessTokenKeeper.readAccessToken(nav).getToken());
		// No toast yet: success is only shown once the answer intent reaches the running page.
		assertNull(ShadowToast.getTextOfLatestToast());
		Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NavigationPage.class.getName(), answer.getComponent().getClassName());
		// onNewIntent is protected, so it is called through reflection with the NavigationPage
		// intent that was started, which hands the Weibo answer to the page.
		ReflectionHelpers.callInstanceMethod(Activity.class, nav, "onNewIntent", ClassParameter.from(Intent.class, answer));
		assertEquals(nav.getString(R.string.toast_shareto_success), ShadowToast.getTextOfLatestToast());

		share(R.id.shareto_qq_button);
		Bundle qq = Tencent.getLastShare();
		assertEquals(nav.getString(R.string.shareto_content_1), qq.getString("title"));
		// QQ reports success in a SinhaDialog rather than a toast.
		assertEquals(nav.getString(R.string.toast_shareto_success),
				((TextView) ((SinhaDialog) ShadowDialog.getLatestDialog()).viewContent).getText().toString());

		share(R.id.shareto_douban_button);
		ShareToDoubanPage douban = startedActivity(ShareToDoubanPage.class);
		Uri url = Uri.parse(shadowOf((WebView) douban.findViewById(R.id.browser_content_view)).getLastLoadedUrl());
		// The URL without its query must equal SHARE_URL, and the text and href parameters carry
		// the share content and link.
		assertEquals(ShareToDoubanPage.SHARE_URL, url.buildUpon().clearQuery().toString());
		assertEquals(nav.getString(R.string.shareto_content_4), url.getQueryParameter("text"));
		assertEquals(nav.getString(R.string.shareto_link), url.getQueryParameter("href"));

		share(R.id.shareto_link_button);
		ClipboardManager clipboard = (ClipboardManager) nav.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard holds the content string, one space, then the link.
		assertEquals(nav.getString(R.string.shareto_content_4) + " " + nav.getString(R.string.shareto_link),
				clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(nav.getString(R.string.toast_copy_shareto_content), ShadowToast.getTextOfLatestToast());

		// Cancel closes the panel without sharing.
		click(nav.findViewById(R.id.menu_share_to_button));
		click(nav.findViewById(R.id.shareto_cancel_text));
		assertEquals(View.GONE, panel());
	}
}
