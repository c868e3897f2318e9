/*
 * Robolectric tests of the in-app browser. Opening the registration agreement must load the page
 * with a Referer header, keep the first received title, run a single load timer across a redirect,
 * and close on back. A link without a scheme in chat text must open over http.
 */
package com.almelin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.almelin.android.page.BrowserPage;
import com.almelin.android.page.CommonPage;
import com.almelin.android.utils.EmotUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/** The browser. */
public class BrowserTest extends AppCase {

	@Test
	public void agreementOpensWithRefererKeepsTheFirstTitleAndBackCloses() {
		// Starting from home's chatroom button, the account page offers register, and its
		// agreement button opens the browser.
		click(launch().findViewById(R.id.menu_chatroom_button));
		CommonPage account = startedActivity(CommonPage.class);
		click(account.findViewById(R.id.sign_action_register_layout));
		click(account.findViewById(R.id.register_agreement_button));
		BrowserPage browser = startedActivity(BrowserPage.class);
		WebView web = browser.findViewById(R.id.browser_content_view);
		ShadowWebView shadow = shadowOf(web);
		assertEquals("http://www.site.example/agreement.html", shadow.getLastLoadedUrl());
		assertEquals("http://www.videoapp.example", shadow.getLastAdditionalHttpHeaders().get("Referer"));
		// Two titles arrive in turn, and the title bar must keep the first.
		shadow.getWebChromeClient().onReceivedTitle(web, "用户协议");
		shadow.getWebChromeClient().onReceivedTitle(web, "另一页");
		assertEquals("用户协议", ((TextView) browser.findViewById(R.id.navbar_title_text)).getText().toString());

		// a redirect starts the next page before the first finishes: its 30 s timer replaces the first one
		long timers = timers();
		shadow.getWebViewClient().onPageStarted(web, "http://www.site.example/agreement.html", null);
		shadow.getWebViewClient().onPageStarted(web, "http://www.site.example/agreement2.html", null);
		// The cancelled timer's thread ends on its own schedule, so the count is polled. Baseline
		// plus one shows that the first timer was replaced and not left running beside the second.
		waitUntil("one page timer", () -> timers() == timers + 1);
		shadow.getWebViewClient().onPageFinished(web, "http://www.site.example/agreement2.html");
		// Finishing the page cancels the remaining timer, so the count falls back to the baseline.
		waitUntil("no page timer", () -> timers() == timers);
		click(browser.findViewById(R.id.navbar_title_back_button));
		assertTrue(browser.isFinishing());
	}

	private static long timers() {
		// Counts live threads named "Timer-…", which is how java.util.Timer names its threads by
		// default.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-") && t.isAlive()).count();
	}

	@Test
	public void chatLinkWithoutSchemeOpensOverHttp() {
		SpannableStringBuilder text = EmotUtils.formateString("看 www.site.example/a 吧", EmotUtils.createPattern(),
				EmotUtils.createTagsMap(), false);
		ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
		assertEquals(1, links.length);
		// The span is clicked with a null view, so it must not depend on the widget that shows it.
		links[0].onClick(null);
		BrowserPage browser = startedActivity(BrowserPage.class);
		WebView web = browser.findViewById(R.id.browser_content_view);
		assertEquals("http://www.site.example/a", shadowOf(web).getLastLoadedUrl());
	}
}
