/*
 * Answers network queries through NetworkUtil: local IP, local MAC address and a Wi-Fi check,
 * whose result is passed to the callback as returned rather than converted to a string.
 */
package fox.core.proxy.system.natives;

import fox.core.ICallback;
import fox.core.proxy.system.INative;
import fox.core.util.NetworkUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网络模块
 * 
 */
public class NetworkNative implements INative {
	private Logger logger = LoggerFactory.getLogger(NetworkNative.class);

	@Override
	public void call(String action, String param, ICallback callback) {
		try {
			if ("getLocalIP".equalsIgnoreCase(action)) {
				String ip = NetworkUtil.getLocalIP();
				callback.run(ICallback.SUCCESS, "", ip);
			} else if ("getLocalMac".equalsIgnoreCase(action)) {
				String mac = NetworkUtil.getLocalMac();
				callback.run(ICallback.SUCCESS, "", mac);
			} else if ("checkWifi".equalsIgnoreCase(action)) {
				callback.run(ICallback.SUCCESS, "", NetworkUtil.checkWifi());
			} else {
				callback.run(ICallback.ERROR, "unknown action", "");
			}
		} catch (Exception e) {
			// Exceptions thrown by NetworkUtil are logged and reported as ERROR with their
			// message.
			logger.error(e.getMessage(), e);
			callback.run(ICallback.ERROR, e.getMessage(), "");
		}
	}

}
