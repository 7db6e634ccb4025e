/*
 * Handles location actions: toggling automatic updates in LocationService, and a one-shot request
 * whose result is turned into a JSON string with latitude and longitude before it reaches the
 * caller.
 */
package fox.core.proxy.system.natives;

import android.location.Location;

import fox.core.ICallback;
import fox.core.location.LocationService;
import fox.core.proxy.system.INative;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定位模块
 * 
 */
public class LocationNative implements INative {
	private static Logger logger = LoggerFactory.getLogger(LocationNative.class);

	@Override
	public void call(String action, String param, final ICallback callback) {
		if ("setAutoUpdateLocation".equalsIgnoreCase(action)) {
			// Only the text "true", in any case, enables auto update; null or any other value
			// disables it.
			boolean enabled = "true".equalsIgnoreCase(param);
			LocationService.getInstance().setAutoUpdateLocation(enabled);
			callback.run(ICallback.SUCCESS, "", "");
		} else if ("getLocation".equalsIgnoreCase(action)) {
			ICallback locationCallback = new ICallback() {

				@Override
				public void run(int code, String message, Object data) {
					try {
						// A code of 0 is taken as success and data must then be an android
						// Location; any other code reports a generic error, and a wrong type or
						// JSON failure is caught below.
						if (code == 0) {
							Location location = (Location) data;
							double latitude = location.getLatitude();
							double longitude = location.getLongitude();
							JSONObject json = new JSONObject();
							json.put("latitude", latitude);
							json.put("longitude", longitude);
							callback.run(ICallback.SUCCESS, "", json.toString());
						} else {
							String msg = "can not get location information";
							callback.run(ICallback.ERROR, msg, "");
						}
					} catch (Exception e) {
						callback.run(ICallback.ERROR, e.getMessage(), "");
					}
				}

			};
			LocationService.getInstance().getLocation(locationCallback);
		} else {
			callback.run(ICallback.ERROR, "unknown action", "");
		}
	}

}
