/*
 * Resolves device type ids to display names from two sources: a properties resource bundled with
 * the app and a custom file-backed map located through FileAccessor. Lookups prefer the custom
 * map, writes go only to it, and getAll lets custom names replace bundled ones. A bundled resource
 * that fails to load leaves an empty default map instead of an error.
 */
package fox.core.proxy.device;

import android.content.res.Resources;

import fox.core.Platform;
import fox.core.R;
import fox.core.resource.FileAccessor;
import fox.core.util.FileMap;
import fox.core.util.PropertiesUtil;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceTypeMap {

	private static Logger logger = LoggerFactory.getLogger(DeviceTypeMap.class);

	private String encoding = "UTF-8";

	private Map<String, String> devTypeMap;

	private FileMap customDevTypeMap;

	public DeviceTypeMap() {
		Resources res = Platform.getInstance().getResources();
		{
			// The stream is closed in finally whether loading succeeds or not, and errors from
			// close are ignored.
			InputStream in = null;
			try {
				in = res.openRawResource(R.raw.devicetype_mapping);
				devTypeMap = PropertiesUtil.load(in, encoding);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				// An empty map keeps get and getAll working with only the custom entries.
				devTypeMap = new HashMap<String, String>();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
			}
		}

		// Unlike the resource load, failures from here on are not caught, so they propagate out of
		// the constructor.
		String deviceTypeFileName = res
				.getString(R.string.app_deviceType_mapping);

		FileAccessor fileAccessor = FileAccessor.getInstance();
		File deviceTypeFile = fileAccessor.getFile(deviceTypeFileName);
		customDevTypeMap = new FileMap(deviceTypeFile.getAbsolutePath(),
				encoding);

	}

	public String get(String type) {

		String typeName = null;
		try {
			// A failure reading the custom map is logged and treated as a miss, so the bundled
			// name is used.
			typeName = customDevTypeMap.get(type);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		if (typeName == null) {
			typeName = devTypeMap.get(type);
		}
		return typeName;
	}

	/**
	 * Stored in the custom map, so the new name overrides any bundled one on later get and getAll
	 * calls.
	 */
	public void put(String type, String typeName) {
		try {
			customDevTypeMap.put(type, typeName);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	public void putAll(Map<String, String> map) {
		try {
			customDevTypeMap.putAll(map);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	public Map<String, String> getAll() {
		Map<String, String> resMap = new HashMap<String, String>();
		// Bundled names go in first so custom entries with the same type replace them.
		resMap.putAll(devTypeMap);

		try {
			Map<String, String> map = customDevTypeMap.getAll();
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
