/*
 * Process-wide singleton holding shared Android objects: the main and current activity, the web
 * view, the JS bridge, the intent invoker and the UI event executor. Callers set these objects and
 * other code reads them. The debug flag and the extension registry are created lazily from the
 * main activity. Because of that, setMainActivity should run before either is first used.
 */
package fox.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import fox.core.plugin.ExtensionRegistry;
import fox.core.view.WebView;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Platform{
	public static Platform instance = new Platform();
	private Lock lock = new ReentrantLock();
	private Boolean debug;
	private ExtensionRegistry extensionRegistry;
	
	private IntentInvoker intentInvoker;
	private IWebViewBridge webViewBridge;
	private WebView webView;
	private Activity currentActivity;
	private UIEventExecutor uiEventExecutor;
	private Activity mainActivity;
	
	private Platform() {
		
	}
	
	public static Platform getInstance() {
		return instance;
	}
	
	
	public boolean isDebug() {
		if(mainActivity == null) {
			return false;
		}
		// Cached after the first read of the debug string resource. Any value other than "true"
		// (ignoring case) means false.
		if(debug == null) {
			String valueText = mainActivity.getResources().getString(R.string.debug);
			this.debug = "true".equalsIgnoreCase(valueText); 
		}
		return debug;
	}
	
	public ExtensionRegistry getExtensionRegistry() {
		// The outer check skips the lock once the registry exists. The inner check keeps two
		// racing callers from each building a registry.
		if(extensionRegistry == null) {
			lock.lock();
			try {
				if(extensionRegistry == null) {
					extensionRegistry = new ExtensionRegistry(mainActivity);
				}
			}finally {
				lock.unlock();
			}
		}
		return extensionRegistry;
	}
	
	public void setIntentInvoker(IntentInvoker intentInvoker) {
		this.intentInvoker = intentInvoker;
	}
	
	public IntentInvoker getIntentInvoker() {
		return intentInvoker;
	}
	
	public void setWebViewBridge(IWebViewBridge webviewBridge) {
		this.webViewBridge = webviewBridge;
	}
	
	public IWebViewBridge getWebViewBridge() {
		return webViewBridge;
	}
	
	public void setWebView(WebView webView) {
		this.webView = webView;
	}
	
	public WebView getWebView() {
		return webView;
	}
	
	public void setCurrentActivity(Activity activity) {
		this.currentActivity = activity;
	}
	
	public Activity getCurrentActivity() {
		return currentActivity;
	}
	
	
	public void setUIEventExecutor(UIEventExecutor uiEventExecutor) {
		this.uiEventExecutor = uiEventExecutor;
	}
	
	public UIEventExecutor getUIEventExecutor() {
		return uiEventExecutor;
	}
	
	public void setMainActivity(Activity mainActivity) {
		this.mainActivity = mainActivity;
	}
	
	public Activity getMainActivity() {
		return mainActivity;
	}
	
	/**
	 * Returns the main activity itself, or null until setMainActivity has run.
	 */
	public Context getContext() {
		return mainActivity;
	}

	public Resources getResources() {
		return mainActivity.getResources();
	}
}
