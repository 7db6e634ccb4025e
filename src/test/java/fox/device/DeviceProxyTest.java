/*
 * Checks DeviceProxy as the page reaches it: its catalogue of device types, the type-to-module map
 * it stores and reloads at the next start, code 2 for an unknown type, and how it picks among
 * several modules of one type. For that last case, the test reaches into the private
 * deviceRegister by reflection. There it adds a type "choice" backed by two test modules, First
 * and Second.
 */
package fox.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import fox.app.Started;
import fox.core.ICallback;
import fox.core.proxy.device.DeviceProxy;
import fox.core.proxy.device.IDevice;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class DeviceProxyTest {
	@Test
	public void theCatalogueListsEachTypeAndTheMapKeepsTheChoice() throws Exception {
		Devices.start(null);
		DeviceProxy proxy = (DeviceProxy) Started.page().getJavascriptInterface("DeviceProxy");

		proxy.getDeviceConfig("config");
		JSONObject config = new JSONObject(Devices.answer("config").getString(2));
		for (String type : new String[] { "camera", "audio", "video", "writepad", "alipay" }) {
			// Each built-in type must list exactly one module, and the type name serves as the
			// assertion message.
			assertEquals(type, 1, config.getJSONObject(type).getJSONArray("devices").length());
		}
		assertEquals("相机", config.getJSONObject("camera").getString("typeName"));
		assertEquals("system.camera", config.getJSONObject("camera").getJSONArray("devices").getJSONObject(0).getString("devId"));

		proxy.setDeviceMap("{\"camera\":\"system.camera\"}", "set");
		assertEquals("[0,\"\",\"true\"]", Devices.answer("set").toString());
		proxy.getDeviceMap("map");
		assertEquals("system.camera", new JSONObject(Devices.answer("map").getString(2)).getString("camera"));

		// a choice whose id holds '=' reads back whole at the next start
		proxy.setDeviceMap("{\"writepad\":\"pad=2\"}", "set2");
		Devices.answer("set2");
		// After the restart, the earlier camera choice must still be there alongside the new
		// writepad entry.
		Devices.start(null);
		((DeviceProxy) Started.page().getJavascriptInterface("DeviceProxy")).getDeviceMap("map2");
		JSONObject map = new JSONObject(Devices.answer("map2").getString(2));
		assertEquals("pad=2", map.getString("writepad"));
		assertEquals("system.camera", map.getString("camera"));
	}

	@Test
	public void anUnknownTypeAnswersCode2() throws Exception {
		Devices.start(null);
		String cb = Devices.call("scanner", "scan", "{}");
		assertEquals("[2,\"the device type[scanner] no exist\",\"\"]", Devices.answer(cb).toString());
	}

	/**
	 * Two modules of one type: the mapped id wins, else a bonded Bluetooth name when autoSearch is
	 * on, else the first.
	 */
	@Test
	public void theModuleIsTheMappedOneElseTheBondedOneElseTheFirst() throws Exception {
		BluetoothDevice meter = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(meter).setName("METER-7");
		// One bonded device named METER-7, which Second's Bluetooth name METER is expected to
		// match, so the match is not by equal names.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(meter));

		startWithTwoModules("device/autoSearch = false\n", Manifest.permission.BLUETOOTH_CONNECT);
		// With autoSearch off, the bonded device is ignored and the first module answers.
		assertEquals("First", Devices.answer(Devices.call("choice", "", "{}")).getString(2));

		startWithTwoModules("device/autoSearch = true\n");
		assertEquals("Second", Devices.answer(Devices.call("choice", "", "{}")).getString(2));
		DeviceProxy proxy = (DeviceProxy) Started.page().getJavascriptInterface("DeviceProxy");
		// A mapped id wins over the Bluetooth match. Ids are lowercased simple class names, so
		// "first" selects First.
		proxy.setDeviceMap("{\"choice\":\"first\"}", "set");
		Devices.answer("set");
		assertEquals("First", Devices.answer(Devices.call("choice", "", "{}")).getString(2));
	}

	@SuppressWarnings("unchecked")
	private static void startWithTwoModules(String settings, String... permissions) throws Exception {
		Devices.start(settings, permissions);
		Object proxy = Started.page().getJavascriptInterface("DeviceProxy");
		Field field = DeviceProxy.class.getDeclaredField("deviceRegister");
		field.setAccessible(true);
		Map<String, List<Object>> register = (Map<String, List<Object>>) field.get(proxy);
		Constructor<?> module = register.get("camera").get(0).getClass().getDeclaredConstructor(DeviceProxy.class);
		module.setAccessible(true);
		List<Object> modules = new ArrayList<Object>();
		for (Class<?> type : new Class<?>[] { First.class, Second.class }) {
			Object m = module.newInstance(proxy);
			set(m, "deviceId", type.getSimpleName().toLowerCase());
			set(m, "className", type.getName());
			set(m, "bluetoothName", type == Second.class ? "METER" : null);
			modules.add(m);
		}
		register.put("choice", modules);
	}

	private static void set(Object target, String name, Object value) throws Exception {
		// Looks only at fields declared on the object's own class, so an inherited field would
		// throw NoSuchFieldException.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	public static class First implements IDevice {
		public void call(String type, String action, String param, ICallback callback) {
			// getClass gives the runtime class, so Second, which inherits this method, answers
			// "Second" and the test can tell which module ran.
			callback.run(0, "", getClass().getSimpleName());
		}
	}

	public static class Second extends First {
	}
}
