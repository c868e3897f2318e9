/*
 * Loads Douban's share service in a WebView, passes the share name, text and link from string
 * resources as query parameters, and closes when back is tapped.
 */
package com.almelin.android.page;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.almelin.android.R;
import com.almelin.android.base.BasePage;

/**
 * Opens Douban's web share page with the share text and link.
 */
public class ShareToDoubanPage extends BasePage {
	public static final String SHARE_URL = "http://www.douban.com/share/service";

	private TextView viewTitle;
	private ImageButton buttonBack;
	private WebView webView;

	@Override
	public void loadLayout() {
		setContentView(R.layout.browser);
	}

	@Override
	public void findViewById() {
		viewTitle = (TextView) findViewById(R.id.navbar_title_text);
		buttonBack = (ImageButton) findViewById(R.id.navbar_title_back_button);
		webView = (WebView) findViewById(R.id.browser_content_view);
	}

	@Override
	public void setListener() {
		buttonBack.setOnClickListener(this);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void loadMain(Bundle savedInstanceState) {
		viewTitle.setText(R.string.share_to_douban_title_text);
		webView.getSettings().setJavaScriptEnabled(true);
		// Without a WebViewClient, links and redirects from the share page would open outside the
		// app instead of inside this WebView.
		webView.setWebViewClient(new WebViewClient());
		// appendQueryParameter encodes each value, so the resource texts may contain spaces or
		// other reserved characters.
		webView.loadUrl(Uri.parse(SHARE_URL).buildUpon()
				.appendQueryParameter("name", getString(R.string.shareto_content_1))
				.appendQueryParameter("text", getString(R.string.shareto_content_4))
				.appendQueryParameter("href", getString(R.string.shareto_link))
				.build().toString());
	}

	@Override
	public void goTargetCallback(Fragment fragment) {
	}

	@Override
	public void onClick(View v) {
		if (v == buttonBack) {
			// Finishing through pageManager ends the page; the WebView's own history is not walked
			// back first.
			pageManager.finishActivity(this);
		}
	}
}
