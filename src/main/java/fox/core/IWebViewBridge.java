package fox.core;

/**
 * Runs the named JavaScript function with the given argument list.
 */
public interface IWebViewBridge {
	/**
	 * runJsFunction
	 * @param function 函数名称，可包含命名空间，[a-b-z-A-Z0-9_]
	 * @param args 参数列表
	 */
	public void executeJs(String function, Object[] args);
}
