/*
 * Stand-in for the web view host's SDK (not served by any registry here): only what the app
 * calls, handed on to the platform's android.webkit.WebView that this view holds.
 */
package org.xwalk.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class XWalkView extends FrameLayout {
	private final WebView webView;
	private final XWalkNavigationHistory history;
	private XWalkResourceClient resourceClient;
	private XWalkUIClient uiClient;

	public XWalkView(Context context, AttributeSet attrs) {
		super(context, attrs);
		webView = new WebView(context);
		history = new XWalkNavigationHistory(webView);
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Called once per page start, not for each resource load as in Crosswalk.
				if (resourceClient != null) {
					resourceClient.onLoadStarted(XWalkView.this, url);
				}
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage m) {
				return uiClient != null && uiClient.onConsoleMessage(XWalkView.this, m.message(), m.lineNumber(),
						m.sourceId(), XWalkUIClient.ConsoleMessageType.valueOf(m.messageLevel().name()));
			}
		});
	}

	/**
	 * The activity is ignored.
	 */
	public XWalkView(Context context, Activity activity) {
		this(context, (AttributeSet) null);
	}

	public void setResourceClient(XWalkResourceClient client) {
		resourceClient = client;
	}

	public void setUIClient(XWalkUIClient client) {
		uiClient = client;
	}

	public WebSettings getSettings() {
		return webView.getSettings();
	}

	public XWalkNavigationHistory getNavigationHistory() {
		return history;
	}

	public void clearCache(boolean includeDiskFiles) {
		webView.clearCache(includeDiskFiles);
	}

	/**
	 * For apps targeting API 17 or later, the platform WebView exposes only methods marked with
	 * android.webkit.JavascriptInterface, not with this package's annotation.
	 */
	public void addJavascriptInterface(Object object, String name) {
		webView.addJavascriptInterface(object, name);
	}

	/**
	 * Loads the url, or the content under that base url when content is given.
	 */
	public void load(String url, String content) {
		if (content == null) {
			webView.loadUrl(url);
		} else {
			webView.loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
		}
	}

	public void evaluateJavascript(String script, ValueCallback<String> callback) {
		webView.evaluateJavascript(script, callback);
	}
}
