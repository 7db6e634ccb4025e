/*
 * Stand-in for the web view host's SDK (not served by any registry here): the one preference the
 * app sets, handed on to the platform's web views.
 */
package org.xwalk.core;

import android.webkit.WebView;

public class XWalkPreferences {
	public static final String REMOTE_DEBUGGING = "remote-debugging";

	public static void setValue(String key, boolean enabled) {
		if (REMOTE_DEBUGGING.equals(key)) {
			// Applies to every WebView in the process.
			WebView.setWebContentsDebuggingEnabled(enabled);
		}
	}
}
