/*
 * Bridges page script to device plugins. At construction every extension of the "fox.device" point
 * is read into a register of device modules grouped by type, with missing type names filled in
 * through DeviceTypeMap. Script can list types with their devices, read or replace the
 * type-to-device-id map, and invoke an action on a type. A call picks one module for the type,
 * builds its class through ObjectFactory as an IDevice and hands it the action; results go back by
 * running the named script callback with code, message and data.
 */
package fox.core.proxy.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import fox.core.ICallback;
import fox.core.Platform;
import fox.core.plugin.IConfigElement;
import fox.core.plugin.IExtension;
import fox.core.plugin.IExtensionPoint;
import fox.core.preference.ConfigPreference;
import fox.core.prototype.ObjectFactory;
import fox.core.proxy.IProxy;
import fox.core.util.JsonHelper;
import fox.core.util.Scope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xwalk.core.JavascriptInterface;

public class DeviceProxy implements IProxy {

	private static Logger logger = LoggerFactory.getLogger(DeviceProxy.class);

	private String DEVICE_POINT = "fox.device";

	/**
	 * Keyed by device type; each list keeps modules in extension and config-element order, which
	 * findDeviceModule relies on for its first-module default.
	 */
	private Map<String, List<DeviceModule>> deviceRegister = new HashMap<String, List<DeviceModule>>();

	private String encoding = "UTF-8";

	private DeviceTypeMap deviceTypeMapping;

	private DeviceMap deviceMapping;

	public DeviceProxy() {
		// The type map must exist before loadDeviceExtension runs, since loading both reads and
		// writes it.
		deviceTypeMapping = new DeviceTypeMap();
		deviceMapping = new DeviceMap();
		deviceRegister = loadDeviceExtension(deviceTypeMapping);
	}

	private Map<String, List<DeviceModule>> loadDeviceExtension(
			DeviceTypeMap deviceTypeMapping) {
		Map<String, List<DeviceModule>> deviceMap = new HashMap<String, List<DeviceModule>>();
		try {
			Platform platform = Platform.getInstance();
			IExtensionPoint point = platform.getExtensionRegistry()
					.getExtensionPoint(DEVICE_POINT);
			IExtension[] extensions = point.getExtensions();
			for (IExtension e : extensions) {
				e.getAttribute("brand");

				IConfigElement[] nodes = e.getConfigElements();
				for (IConfigElement node : nodes) {
					String type = node.getAttribute("type");
					String typeName = deviceTypeMapping.get(type);
					// A type without a name takes the element's typeName, or a fixed default label
					// when that is missing too, and the name is written to the custom type map so
					// getDeviceConfig and later startups see it.
					if (typeName == null) {
						typeName = node.getAttribute("typeName");
						if (typeName == null) {
							typeName = "未知设备";
						}
						deviceTypeMapping.put(type, typeName);
					}

					String devId = node.getAttribute("devId");
					String devName = node.getAttribute("devName");
					String className = node.getAttribute("class");
					String scope = node.getAttribute("scope");
					String bluetoothName = node.getAttribute("bluetoothName");

					DeviceModule deviceModule = new DeviceModule();
					deviceModule.type = type;
					deviceModule.typeName = typeName;
					deviceModule.deviceId = devId;
					deviceModule.bluetoothName = bluetoothName;
					deviceModule.deviceName = devName;
					deviceModule.className = className;
					deviceModule.scope = scope;

					// Several elements may share a type; each becomes another entry in that type's
					// list.
					List<DeviceModule> deviceModules = deviceMap.get(type);
					if (deviceModules == null) {
						deviceModules = new ArrayList<DeviceModule>();
						deviceMap.put(type, deviceModules);
					}

					deviceModules.add(deviceModule);
				}
			}
		} catch (Exception e) {
			// Any failure stops loading and the modules gathered up to that point are still
			// returned, with the error only logged.
			logger.error(e.getMessage(), e);
		}

		return deviceMap;
	}

	@JavascriptInterface
	public void getDeviceConfig(final String callback) {
		// Sends the result to the script function named by callback as the argument list code,
		// message, data.
		ICallback callbackMethod = new ICallback() {

			@Override
			public void run(int code, String message, Object data) {
				Platform platform = Platform.getInstance();
				platform.getWebViewBridge().executeJs(callback,
						new Object[] { code, message, data });
			}
		};

		try {
			Map<String, String> devTypeMap = deviceTypeMapping.getAll();

			JSONObject devJson = new JSONObject();

			// Iterates every known type name, including types with no registered modules, which
			// get an empty devices array; output looks like
			// {"printer":{"type":"printer","typeName":"...","devices":[{"devId":"...","devName":"..."}]}}.
			for (String type : devTypeMap.keySet()) {
				String typeName = devTypeMap.get(type);
				JSONArray jsonArray = new JSONArray();

				List<DeviceModule> modules = deviceRegister.get(type);
				if (modules != null) {
					int size = modules.size();
					for (int i = 0; i < size; i++) {
						JSONObject item = new JSONObject();
						DeviceModule module = modules.get(i);
						item.put("devId", module.deviceId);
						item.put("devName", module.deviceName);
						jsonArray.put(item);
					}
				}

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("type", type);
				jsonObject.put("typeName", typeName);
				jsonObject.put("devices", jsonArray);
				devJson.put(type, jsonObject);
			}

			String data = devJson.toString();
			callbackMethod.run(ICallback.SUCCESS, "", data);

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			callbackMethod.run(ICallback.ERROR, e.getMessage(), "");
		}
	}

	@JavascriptInterface
	public void getDeviceMap(final String callback) {
		ICallback callbackMethod = new ICallback() {

			@Override
			public void run(int code, String message, Object data) {
				Platform platform = Platform.getInstance();
				platform.getWebViewBridge().executeJs(callback,
						new Object[] { code, message, data });
			}
		};

		try {
			// The data sent back is the merged default-plus-custom id map serialized as a JSON
			// string.
			JSONObject jsonObject = deviceMapping.getAllAsJson();
			String data = jsonObject.toString();
			callbackMethod.run(ICallback.SUCCESS, "", data);

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			callbackMethod.run(ICallback.ERROR, e.getMessage(), "");
		}
	}

	@JavascriptInterface
	public void setDeviceMap(String data, final String callback) {
		ICallback callbackMethod = new ICallback() {

			@Override
			public void run(int code, String message, Object data) {
				Platform platform = Platform.getInstance();
				platform.getWebViewBridge().executeJs(callback,
						new Object[] { code, message, data });
			}
		};

		try {
			JSONObject jsonObject = JsonHelper.parser(data);
			Map<String, String> map = new HashMap<String, String>();
			// Each value is read with getString, so every entry is stored as a string before the
			// whole set is written into the custom device map.
			Iterator<String> it = jsonObject.keys();
			while (it.hasNext()) {
				String key = it.next();
				String value = jsonObject.getString(key);
				map.put(key, value);
			}
			deviceMapping.putAll(map);
			callbackMethod.run(ICallback.SUCCESS, "", "true");

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// On a parse or read error the callback gets ERROR with the string "false" as data.
			callbackMethod.run(ICallback.ERROR, e.getMessage(), "false");
		}
	}

	@JavascriptInterface
	public void call(final String type, final String action,
			final String param, final String callback) {
		ICallback callbackMethod = new ICallback() {

			@Override
			public void run(int code, String message, Object data) {
				Platform platform = Platform.getInstance();
				platform.getWebViewBridge().executeJs(callback,
						new Object[] { code, message, data });
			}
		};

		// Delegates to the private overload with the wrapped callback, which receives every
		// outcome including an unknown type.
		call(type, action, param, callbackMethod);
	}

	/**
	 * Returns null when the type has no registered modules; otherwise always returns one of that
	 * type's modules.
	 */
	private DeviceModule findDeviceModule(String type) {
		List<DeviceModule> modules = deviceRegister.get(type);
		if (modules == null) {
			return null;
		}

		String deviceId = null;
		try {
			deviceId = deviceMapping.get(type);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		int size = modules.size();
		if (size <= 0) {
			return null;
		}

		DeviceModule module = modules.get(0);
		// A mapped device id selects the module with that id; if none matches, the first
		// registered module is kept.
		if (deviceId != null) {
			for (int i = 0; i < size; i++) {
				DeviceModule candidate = modules.get(i);
				if (deviceId.equals(candidate.deviceId)) {
					module = candidate;
					break;
				}
			}
		} else {
			// With no mapped id and autoSearch on (the default), modules are checked in order
			// against the bonded Bluetooth devices, and the first whose bluetoothName is a prefix
			// of a bonded device's name wins, e.g. bluetoothName "BT-P" matches a bonded
			// "BT-P200".
			ConfigPreference pref = ConfigPreference.getInstance();
			boolean autoSearch = pref.getBoolean("device", "autoSearch", true);
			if (autoSearch) {
				boolean found = false;
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				if (adapter != null) {
					Set<BluetoothDevice> bondedDevices = adapter
							.getBondedDevices();
					for (int i = 0; i < size; i++) {
						DeviceModule candidate = modules.get(i);
						// Modules without a bluetoothName cannot be matched this way and are
						// skipped.
						if (candidate.bluetoothName == null) {
							continue;
						}

						for (BluetoothDevice dev : bondedDevices) {
							String name = dev.getName();
							if (name == null) {
								continue;
							}

							if (name.startsWith(candidate.bluetoothName)) {
								module = candidate;
								found = true;
								break;
							}

						}

						// Stops at the first matching module so list order decides between several
						// matches; with no adapter or no match the first module stays selected.
						if (found) {
							break;
						}
					}
				}
			}
		}

		return module;
	}

	/**
	 * Reports an unknown type and any creation or invocation failure to the callback as ERROR;
	 * otherwise the device itself reports its result through the callback.
	 */
	private void call(final String type, final String action,
			final String param, final ICallback callback) {

		DeviceModule module = findDeviceModule(type);
		if (module == null) {
			String errorMsg = "the device type[" + type + "] no exist";
			logger.error(errorMsg);

			callback.run(ICallback.ERROR, errorMsg, "");
			return;
		}

		{
			String msg = "call device type[" + type + "],id[" + module.deviceId
					+ "],name[" + module.deviceName + "]";
			logger.info(msg);
		}

		Scope scope = Scope.prototype;
		// Only the exact value "singleton" requests the singleton scope; any other value,
		// including a missing attribute, uses prototype.
		if ("singleton".equals(module.scope)) {
			scope = Scope.singleton;
		}

		try {
			ObjectFactory factory = ObjectFactory.getInstance();
			// The configured class must implement IDevice; a failed lookup or cast is caught below
			// and sent to the callback with the exception message.
			final IDevice device = (IDevice) factory.get(module.className,
					scope);

			device.call(type, action, param, callback);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);

			callback.run(ICallback.ERROR, e.getMessage(), "");
		}
	}

	/**
	 * Holds the attributes of one config element; any field is null when its attribute was absent.
	 */
	private class DeviceModule {
		public String type;

		public String typeName;

		public String deviceId;

		public String deviceName;

		public String className;

		public String scope;

		public String bluetoothName;
	}
}
