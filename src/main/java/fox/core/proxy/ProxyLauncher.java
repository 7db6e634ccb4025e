/*
 * Boot step that fills the shared ProxyLoader registry from the "fox.proxy" extension point: start
 * instantiates each configured class and registers it under its name, and stop empties the
 * registry. isStarted only reports the flag those two calls set.
 */
package fox.core.proxy;

import android.content.Context;

import fox.core.Platform;
import fox.core.boot.IBoot;
import fox.core.boot.IProgressMonitor;
import fox.core.boot.Status;
import fox.core.plugin.IConfigElement;
import fox.core.plugin.IExtension;
import fox.core.plugin.IExtensionPoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 业务逻辑代理的启动器
 * 
 */
public class ProxyLauncher implements IBoot {
	private static Logger logger = LoggerFactory.getLogger(ProxyLauncher.class);

	private static String PROXY_POINT = "fox.proxy";

	private boolean started;

	@Override
	public Status start(Context context, IProgressMonitor monitor) {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		ProxyLoader proxyLoader = ProxyLoader.getInstance();

		// 从扩展点中加载代理
		IExtensionPoint point = Platform.getInstance().getExtensionRegistry()
				.getExtensionPoint(PROXY_POINT);
		IExtension[] extensions = point.getExtensions();
		// Each config element supplies a name and a class attribute; a duplicate name overwrites
		// the earlier proxy in ProxyLoader.
		for (IExtension e : extensions) {
			IConfigElement[] nodes = e.getConfigElements();
			for (IConfigElement node : nodes) {
				String name = node.getAttribute("name");
				String className = node.getAttribute("class");
				// A failing element, such as a missing class or one without a public no-argument
				// constructor, is logged and skipped, so one bad entry does not stop the rest from
				// loading.
				try {
					@SuppressWarnings("rawtypes")
					Class<?> clazz = classLoader.loadClass(className);
					Object proxy = clazz.newInstance();
					proxyLoader.put(name, proxy);
				} catch (Exception ex) {
					logger.error(ex.getMessage(), ex);
				}
			}
		}
		// Status(0) is returned even when some elements failed.
		started = true;
		return new Status(0);
	}

	@Override
	public Status stop(Context context, IProgressMonitor monitor) {
		started = false;
		ProxyLoader proxyLoader = ProxyLoader.getInstance();
		proxyLoader.clear();
		return new Status(0);
	}

	@Override
	public boolean isStarted() {
		return started;
	}
}
