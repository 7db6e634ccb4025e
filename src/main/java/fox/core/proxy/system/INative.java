package fox.core.proxy.system;

import fox.core.ICallback;

/**
 * 原生模块接口
 *
 */
public interface INative {

	/**
	 * 原生方法调用
	 * 
	 * @param action
	 *            动作名称
	 * @param param
	 *            动作参数, JSON格式
	 * @param callback
	 *            回调函数，原生方法执行结束返回给JS调用者
	 */
	public void call(String action, String param, ICallback callback);
}
