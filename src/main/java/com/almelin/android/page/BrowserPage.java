/*
 * Shows a web page inside a screen that has a title bar and a back button. The base-class hooks
 * set the layout, bind the widgets and the back listener. Then loadMain configures the WebView and
 * reads a "url" extra from the launching intent before loadUrl starts the request. A WebViewClient
 * switches the loading indicator and keeps one Timer per page start. If the page has not reached
 * full progress 30 seconds after it started, that timer posts a message to a Handler, which stops
 * the load. Finishing, following a link or getting an error cancels the timer.
 */
package com.almelin.android.page;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.almelin.android.R;
import com.almelin.android.base.BasePage;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BrowserPage extends BasePage {
	// 标题栏
	private TextView viewTitle;
	private ImageButton buttonBack;
	// 内容
	private WebView webView;
	// 参数
	private String url;
	private Bundle bundle;
	
	/**
	 * Holds the 30-second limit for the page now loading. It is replaced on each page start and is
	 * null until the first start, which the try/catch blocks around cancel absorb.
	 */
	private Timer timerWeb;
	/**
	 * Created in loadUrl on the calling thread. Message 0 stops the WebView load.
	 */
	private Handler handlerWeb = null;
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void loadLayout() {
		setContentView(R.layout.browser);
	}

	@Override
	public void findViewById() {
		viewTitle = (TextView)findViewById(R.id.navbar_title_text);
		buttonBack = (ImageButton)findViewById(R.id.navbar_title_back_button);
		webView = (WebView)findViewById(R.id.browser_content_view);
	}

	@Override
	public void setListener() {
		buttonBack.setOnClickListener(this);
	}

	@SuppressLint("InflateParams")
	@Override
	public void loadMain(Bundle savedInstanceState) {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAllowFileAccess(false);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setSaveFormData(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				
				// The title is filled only while the bar is empty, so once a title is shown,
				// titles of later pages do not replace it.
				if (TextUtils.isEmpty(viewTitle.getText()))
					viewTitle.setText(title);
			}
		});
		
		// Without extras or a "url" extra, nothing is loaded and the page stays blank.
		bundle = getIntent().getExtras();
		if (bundle!=null) {
			if (bundle.getString("url")!=null) {
				url = bundle.getString("url");
				if (!url.startsWith("http://") && !url.startsWith("https://"))
					url = "http://"+url;
				
				loadUrl();
			}
		}
	}

	@Override
	public void goTargetCallback(Fragment fragment) {
	}

	private void loadUrl() {
		// An empty url skips everything, including installing the WebViewClient, so no timeout or
		// loading indicator applies.
		if (!TextUtils.isEmpty(url)) {
			handlerWeb = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
						// Code 0 is the only message handled, and only the timeout task sends it.
						case 0:
							webView.stopLoading();
							break;
					}
				}
			};
			
			try {
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageStarted(WebView view, String url,
							Bitmap favicon) {
						super.onPageStarted(view, url, favicon);
						showLoading(true);

						// stop loading if the page is still unfinished after 30 seconds; a redirect
						// or link replaces the last page's timer
						try {
							// On the first page start timerWeb is still null, so this throws and
							// the catch ignores it.
							timerWeb.cancel();
						} catch (Exception ex) {}
						timerWeb = new Timer();
						TimerTask tt = new TimerTask() {
							@Override
							public void run() {
								// TimerTask runs on the Timer's own thread, and WebView must be
								// used on the UI thread, so the progress check is posted there.
								runOnUiThread(new Runnable(){
									@Override
									public void run() {
										if (webView.getProgress()<100) {
											Message msg = handlerWeb.obtainMessage(0);
											handlerWeb.sendMessage(msg);
											
											try {
												timerWeb.cancel();
												timerWeb.purge();
											} catch (Exception ex) {}
										}
									}
								});
							}
						};
						// The first run comes after 30000 ms, then every 1 ms, until the task
						// cancels the timer after sending the stop message.
						timerWeb.schedule(tt, 1000*30, 1);
					}
					
					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						showLoading(false);
						
						try {
							timerWeb.cancel();
							timerWeb.purge();
						} catch (Exception ex) {}
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						// Returning false lets the WebView load the new address itself. The old
						// timer is cancelled here, and the next onPageStarted starts a fresh one.
						showLoading(false);
						
						try {
							timerWeb.cancel();
							timerWeb.purge();
						} catch (Exception ex) {}
						return false;
					}

					@Override
					public void onReceivedError(WebView view, int errorCode,
							String description, String failingUrl) {
						// A failed load also hides the indicator and drops the timer, so the stop
						// message is not sent afterwards.
						showLoading(false);
						
						try {
							timerWeb.cancel();
							timerWeb.purge();
						} catch (Exception ex) {}
					}
				});
			} catch (Exception e) { }
			
			Map<String, String> headers = new HashMap<String, String>();
			// Every request from this page carries the same fixed Referer header.
			headers.put("Referer", "http://www.videoapp.example");
			
			// Failures to start the load are swallowed, leaving the view as it was.
			try { webView.loadUrl(url, headers); } catch (Exception e) { }
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v == buttonBack)
			finish();
	}
}
