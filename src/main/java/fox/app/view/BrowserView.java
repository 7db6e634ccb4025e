/*
 * Builds the app's single page. onCreateView creates the web view and registers it, together with
 * a Bridge, with Platform. It then exposes each loaded proxy to JavaScript and loads the start
 * page from a local file. Native code calls into the page through the Bridge, and toBack steps
 * back through the page's history.
 */
package fox.app.view;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fox.app.R;
import fox.core.IWebViewBridge;
import fox.core.Platform;
import fox.core.proxy.ProxyLoader;
import fox.core.resource.FileAccessor;
import fox.core.view.WebView;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xwalk.core.XWalkNavigationHistory;

/**
 * The page: a web view with every proxy exposed to its JavaScript under the proxy's name.
 */
public class BrowserView extends Fragment {
	private WebView webView;

	public BrowserView() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		webView = new WebView(getActivity(), getActivity());
		Platform platform = Platform.getInstance();
		platform.setWebView(webView);
		platform.setWebViewBridge(new Bridge());
		// Added before load, so the page's scripts can see the interfaces from their first run.
		for (Map.Entry<String, Object> proxy : ProxyLoader.getInstance().getAll().entrySet()) {
			webView.addJavascriptInterface(proxy.getValue(), proxy.getKey());
		}
		String page = getResources().getString(R.string.app_start_page);
		webView.load("file://" + FileAccessor.getInstance().getFile(page).getAbsolutePath(), null);
		return webView;
	}

	/**
	 * Goes back in the page history; false when there is nothing to go back to.
	 */
	public boolean toBack() {
		if (webView == null || !webView.getNavigationHistory().canGoBack()) {
			return false;
		}
		webView.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
		return true;
	}

	/**
	 * Calls function(arg, ...) in the page on the UI thread: strings as quoted literals, JSON as
	 * its text, other values as they print.
	 */
	private class Bridge implements IWebViewBridge {
		public void executeJs(String function, Object[] args) {
			// A null, blank or "undefined" function name makes the call do nothing.
			if (function == null || function.trim().length() == 0 || "undefined".equals(function)) {
				return;
			}
			StringBuilder script = new StringBuilder(function).append('(');
			for (int i = 0; args != null && i < args.length; i++) {
				if (i > 0) {
					script.append(',');
				}
				Object arg = args[i];
				if (arg instanceof String) {
					// Quoting escapes the text so it cannot break the script. For example, the
					// args a"b, 3 and null give f("a\"b",3,null).
					script.append(JSONObject.quote((String) arg));
				} else if (arg == null || arg instanceof Number || arg instanceof Boolean
						|| arg instanceof JSONObject || arg instanceof JSONArray) {
					script.append(arg);
				} else {
					// Other values go through JSONObject.wrap, so a List of 1 and 2 becomes [1,2].
					// A String result is quoted like a string argument, and anything else is
					// appended as it prints.
					Object wrapped = JSONObject.wrap(arg);
					script.append(wrapped instanceof String ? JSONObject.quote((String) wrapped) : wrapped);
				}
			}
			final String js = script.append(')').toString();
			// The script text is built on the calling thread. Only the evaluation moves to the UI
			// thread.
			Platform.getInstance().getUIEventExecutor().run(new Runnable() {
				public void run() {
					webView.evaluateJavascript(js, null);
				}
			});
		}
	}
}
