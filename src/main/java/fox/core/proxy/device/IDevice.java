/*
 * Device plugins implement call to run an action for a type and report through the callback.
 */
package fox.core.proxy.device;

import fox.core.ICallback;

public interface IDevice {

	public void call(String type, String action, String param,
			ICallback callback);
}
