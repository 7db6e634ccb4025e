/*
 * Stand-in for the web view host's SDK (not served by any registry here): the page history of
 * the android.webkit.WebView that an XWalkView holds.
 */
package org.xwalk.core;

import android.webkit.WebView;

public class XWalkNavigationHistory {
	public enum Direction {
		BACKWARD, FORWARD
	}

	private final WebView webView;

	XWalkNavigationHistory(WebView webView) {
		this.webView = webView;
	}

	public boolean canGoBack() {
		return webView.canGoBack();
	}

	public void navigate(Direction direction, int steps) {
		webView.goBackOrForward(direction == Direction.BACKWARD ? -steps : steps);
	}

	public void clear() {
		webView.clearHistory();
	}
}
