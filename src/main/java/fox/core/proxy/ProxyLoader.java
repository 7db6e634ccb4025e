/*
 * Process-wide name-to-proxy registry: ProxyLauncher fills and clears it, and callers look proxies
 * up by name. It is one eagerly built instance with a private constructor, backed by a plain
 * HashMap.
 */
package fox.core.proxy;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 代理加载器
 * 
 */
public class ProxyLoader {
	private static Logger logger = LoggerFactory.getLogger(ProxyLoader.class);

	private static String PROXY_POINT = "fox.proxy";

	 // 实例
 	private static ProxyLoader instance = new ProxyLoader();
    // 代理注册
 	private Map<String, Object> proxyRegister = new HashMap<String, Object>();

 	private ProxyLoader() {
 	}

 	/**
 	 * 获取实例
 	 * @return
 	 */
 	public static ProxyLoader getInstance() {
 		return instance;
 	}
 	
 	/**
 	 * 获取所有代理
 	 * @return
 	 */
 	public Map<String, Object> getAll() {
 		// Returns a copy, so callers changing the map do not alter the registry.
 		Map<String, Object> map = new HashMap<String, Object>();
 		map.putAll(proxyRegister);
 		return map;
 	}
 	/**
 	 * 根据名称获取代理
 	 * @param name  代理的注册名称
 	 * @return      代理对象
 	 */
 	public Object get(String name) {
 		// An unregistered name yields null.
 		Object proxy = proxyRegister.get(name);
 		logger.debug("获取代理name:" + name + ",proxy:" + proxy);
 		return proxy;
 	}
 	
 	/**
 	 * 注册新代理
 	 * @param name
 	 * @param proxy
 	 */
 	public void put(String name, Object proxy) {
 		logger.debug("加入代理name:" + name);
 		// Reusing a name replaces the previous proxy.
 		proxyRegister.put(name, proxy);
 	}
 	
 	/**
 	 * 清除已注册代理
 	 */
 	public void clear() {
 		proxyRegister.clear();
 	}
}
