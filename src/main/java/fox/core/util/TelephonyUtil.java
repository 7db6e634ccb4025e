/*
 * Returns the device ID, subscriber ID and line-1 number from TelephonyManager, looking the
 * service up on every call through the context held by Platform's singleton.
 */
package fox.core.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import fox.core.Platform;

public class TelephonyUtil {

	public static String getIMEI() {
		TelephonyManager tm = (TelephonyManager)Platform.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
	}
	
	public static String getIMSI() {
		TelephonyManager tm = (TelephonyManager)Platform.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSubscriberId();
	}
	
	public static String getNumber() {
		TelephonyManager tm = (TelephonyManager)Platform.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getLine1Number();
	}
}
