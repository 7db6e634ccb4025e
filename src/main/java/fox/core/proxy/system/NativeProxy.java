/*
 * Exposes native modules to JavaScript in the web view and routes each named action to the INative
 * implementation registered for it. The constructor reads the fox.native extension point once and
 * fills nativeMap with one entry per action; both call overloads then only read that map. The
 * script-facing overload turns a JS callback name into an ICallback that runs that function with
 * code, message and data. The plain overload resolves the module, obtains an instance from
 * ObjectFactory and forwards the call, reporting unknown actions and thrown exceptions as ERROR
 * through the callback.
 */
package fox.core.proxy.system;

import fox.core.ICallback;
import fox.core.Platform;
import fox.core.plugin.IConfigElement;
import fox.core.plugin.IExtension;
import fox.core.plugin.IExtensionPoint;
import fox.core.prototype.ObjectFactory;
import fox.core.util.Scope;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xwalk.core.JavascriptInterface;

/**
 * 原生代理，用于错WebView中注入原生接口
 * 
 */
public class NativeProxy {
	private static Logger logger = LoggerFactory.getLogger(NativeProxy.class);

	private Map<String, NativeModule> nativeMap;
	private String NATIVE_POINT = "fox.native";

	/**
	 * Registration entry for one action: the implementation class name, the scope text from the
	 * configuration, and the priority used to choose between duplicates.
	 */
	private class NativeModule {
		public String className;
		public String scope;
		public int priority;
	}

	/**
	 * 构造方法
	 */
	public NativeProxy() {
		nativeMap = new HashMap<String, NativeModule>();
		// 注册自定义原生扩展点
		ObjectFactory.getInstance();
		Platform platform = Platform.getInstance();
		IExtensionPoint extensionPoint = platform.getExtensionRegistry().getExtensionPoint(NATIVE_POINT);

		IExtension[] extensions = extensionPoint.getExtensions();
		for (IExtension e : extensions) {
			// 读取模块配置
			IConfigElement[] nodes = e.getConfigElements();
			for (IConfigElement node : nodes) {
				String action = node.getAttribute("action");
				String className = node.getAttribute("class");
				String scope = node.getAttribute("scope");
				// Priority falls back to 0 when the attribute is missing or not an integer, since
				// parseInt throws in both cases and the exception is ignored.
				int priority = 0;
				String priorityText = node.getAttribute("priority");
				try {
					priority = Integer.parseInt(priorityText);
				} catch (Exception e1) {
				}
				NativeModule preNativeModule = nativeMap.get(action);
				// Duplicate actions keep the highest priority: an entry with 0 followed by one
				// with 5 is replaced, while two entries with equal priority keep the one read
				// first.
				if (null == preNativeModule || preNativeModule.priority < priority) {
					NativeModule nativeModule = new NativeModule();
					nativeModule.className = className;
					nativeModule.scope = scope;
					nativeModule.priority = priority;

					nativeMap.put(action, nativeModule);
				}
			}
		}
	}

	/**
	 * 原生方法调用
	 * 
	 * @param action
	 *            动作名称
	 * @param param
	 *            动作参数, JSON格式
	 * @param callback
	 *            回调函数名称
	 */
	@JavascriptInterface
	public void call(String action, String param, final String callback) {
		ICallback callbackMethod = new ICallback() {

			@Override
			public void run(int code, String message, Object data) {
				Platform platform = Platform.getInstance();
				platform.getWebViewBridge().executeJs(callback, new Object[] { code, message, data });
			}
		};
		call(action, param, callbackMethod);
	}

	/**
	 * 本地原生方法调用
	 * 
	 * @param param
	 *            调用参数，JSON格式
	 * @param callback
	 *            回调函数
	 */
	public void call(String action, String param, ICallback callback) {
		NativeModule module = nativeMap.get(action);
		if (module == null) {
			callback.run(ICallback.ERROR, "unknown action", "");
			return;
		}
		// Any scope value other than exactly "singleton", including a missing one, is requested
		// from ObjectFactory as prototype.
		Scope scope = Scope.prototype;
		if ("singleton".equals(module.scope)) {
			scope = Scope.singleton;
		}

		try {
			ObjectFactory objectFactory = ObjectFactory.getInstance();
			INative nativeInterface = (INative) objectFactory.get(module.className, scope);
			nativeInterface.call(action, param, callback);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			callback.run(ICallback.ERROR, e.getMessage(), "");
		}
	}

}
