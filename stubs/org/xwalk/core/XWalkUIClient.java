/*
 * Stand-in for the web view host's SDK (not served by any registry here): receives the page's
 * console messages.
 */
package org.xwalk.core;

public class XWalkUIClient {
	public enum ConsoleMessageType {
		TIP, LOG, WARNING, ERROR, DEBUG, INFO
	}

	public XWalkUIClient(XWalkView view) {
	}

	public boolean onConsoleMessage(XWalkView view, String message, int lineNumber, String sourceId,
			ConsoleMessageType messageType) {
		return false;
	}
}
