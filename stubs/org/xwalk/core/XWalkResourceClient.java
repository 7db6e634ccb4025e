/*
 * Stand-in for the web view host's SDK (not served by any registry here): told when a page
 * starts loading.
 */
package org.xwalk.core;

public class XWalkResourceClient {
	public XWalkResourceClient(XWalkView view) {
	}

	public void onLoadStarted(XWalkView view, String url) {
	}
}
