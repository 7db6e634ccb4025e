/*
 * Resolves a device type to the chosen device id using two file-backed maps, a custom one and a
 * default one, whose file names come from string resources and are located through FileAccessor.
 * Lookups try the custom map first, writes go only to the custom map, and getAll merges both with
 * custom entries winning. Every failure is logged and swallowed, so callers get null or a partial
 * map instead of an exception.
 */
package fox.core.proxy.device;

import android.content.res.Resources;

import fox.core.Platform;
import fox.core.R;
import fox.core.resource.FileAccessor;
import fox.core.util.FileMap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceMap {

	private static Logger logger = LoggerFactory.getLogger(DeviceMap.class);

	private String encoding = "UTF-8";

	private FileMap devMap;

	private FileMap customDevMap;

	public DeviceMap() {
		FileAccessor fileAccessor = FileAccessor.getInstance();
		// A failure anywhere in this block is only logged, so a map not yet assigned stays null
		// and later calls on it land in their own catch blocks.
		try {
			Resources res = Platform.getInstance().getResources();
			String deviceMappingFileName = res
					.getString(R.string.app_device_mapping);

			File deviceMappingFile = fileAccessor.getFile(deviceMappingFileName);
			devMap = new FileMap(deviceMappingFile.getAbsolutePath(), encoding);

			String deviceMappingCustomFileName = res
					.getString(R.string.app_custom_device_mapping);

			File customDeviceMappingFile = fileAccessor
					.getFile(deviceMappingCustomFileName);
			customDevMap = new FileMap(customDeviceMappingFile.getAbsolutePath(),
					encoding);

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	public String get(String type) {
		String devId = null;
		try {
			// A failure reading the custom map is logged and treated as a miss, so the default map
			// is still consulted below.
			devId = customDevMap.get(type);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		// Only a null from the custom map falls back to the default, so a custom entry overrides
		// the default for the same type.
		if (devId == null) {
			try {
				devId = devMap.get(type);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

		return devId;
	}

	/**
	 * Writes only to the custom map; the default map is never changed by this class.
	 */
	public void put(String type, String deviceId) {
		try {
			customDevMap.put(type, deviceId);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	public void putAll(Map<String, String> map) {
		try {
			customDevMap.putAll(map);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	public Map<String, String> getAll() {
		Map<String, String> resMap = new HashMap<String, String>();

		try {
			Map<String, String> map = devMap.getAll();
			resMap.putAll(map);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		// Custom entries are added second so they replace default entries with the same key, e.g.
		// default printer=A and custom printer=B give printer=B.
		try {
			Map<String, String> map = customDevMap.getAll();
			resMap.putAll(map);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return resMap;
	}

	public JSONObject getAllAsJson() throws JSONException {
		Map<String, String> map = getAll();

		JSONObject json = new JSONObject();
		for (String key : map.keySet()) {
			String value = map.get(key);
			json.put(key, value);
		}
		return json;
	}

}
