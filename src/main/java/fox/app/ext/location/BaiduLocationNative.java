/*
 * Routes two bridge actions to the location singleton and turns its raw location object into JSON
 * text for the caller. "setAutoUpdateLocation" turns the param into a boolean and passes the
 * caller's callback straight through. "getLocation" reads an optional timeout from a JSON param
 * and wraps the caller's callback, so each result comes back as latitude, longitude and addrStr,
 * or as an error. Any other action returns without ever invoking the callback.
 */
package fox.app.ext.location;

import com.baidu.location.BDLocation;

import fox.core.ICallback;
import fox.core.proxy.system.INative;
import fox.core.util.JsonHelper;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaiduLocationNative implements INative {
    private static Logger logger = LoggerFactory.getLogger(BaiduLocationNative.class);

    @Override
    public void call(String action, String param, ICallback callback) {
        // Actions are matched case-insensitively, so "GETLOCATION" is treated the same as
        // "getLocation".
        if ("setAutoUpdateLocation".equalsIgnoreCase(action)) {
            // Only the text "true", in any case, enables auto-update; null, "1" or "yes" all
            // disable it.
            boolean enabled = "true".equalsIgnoreCase(param);
            BaiduLocationService.getInstance().setAutoUpdateLocation(enabled, callback);
            return;
        }
        if ("getLocation".equalsIgnoreCase(action)) {
            try {
                JSONObject jsonObj = null;
                // A missing or empty param becomes an empty object, so the timeout falls back to
                // its default.
                if (JsonHelper.isNullObject(param)) {
                    jsonObj = new JSONObject();
                } else {
                    jsonObj = JsonHelper.parser(param);
                }

                // The default is 60000 ms, one minute; the value is read as an int and widened to
                // long.
                long timeout = JsonHelper.getValueAsInt(jsonObj, "timeout", 60000);
                ICallback locationCallback = new ICallback() {
                    @Override
                    public void run(int code, String message, Object data) {
                        try {
                            if (code == ICallback.SUCCESS) {
                                BDLocation location = (BDLocation) data;
                                String desc = location.getLocTypeDescription();
                                // Success is judged by the substring "success" in the lowercased
                                // type description; any other description goes back as the error
                                // message.
                                if (desc.toLowerCase().indexOf("success") == -1) {
                                    logger.debug("baidu desc:" + desc);
                                    callback.run(ICallback.ERROR, desc, "");
                                } else {
                                    double latitude = location.getLatitude();
                                    double longitude = location.getLongitude();
                                    logger.info("baidu loc:" + latitude + "," + longitude + "," + location.getAddrStr());
                                    JSONObject json = new JSONObject();
                                    json.put("latitude", latitude);
                                    json.put("longitude", longitude);
                                    json.put("addrStr", location.getAddrStr());

                                    // The caller receives JSON text, not a JSONObject, e.g.
                                    // {"latitude":..,"longitude":..,"addrStr":..}.
                                    callback.run(ICallback.SUCCESS, "", json.toString());
                                }

                            } else {
                                // The service's own error message is dropped here and replaced by
                                // a fixed message.
                                callback.run(ICallback.ERROR, "can not get location information", "");
                            }
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                            callback.run(ICallback.ERROR, e.getMessage(), "");
                        }
                    }
                };
                // The service may answer later, on another thread, after the permission request
                // and any wait.
                BaiduLocationService.getInstance().getLocation(locationCallback, timeout);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                callback.run(ICallback.ERROR, ex.getMessage(), "");
            }
        }
    }
}
