/*
 * Drives YSProxy, the page's JavaScript interface for a Bluetooth meter, through each of its jobs
 * under Robolectric. A call on the proxy writes a command that Meter.read returns. Meter.answer
 * then gives the meter's reply, and Started.js waits for the callback script the proxy evaluates
 * on the page. Commands and replies are comma-separated texts, and a callback's third argument is
 * a JSON string that data unpacks. Most jobs need the connection that connect makes first, and the
 * tests read and answer each command in turn before the next call.
 */
package device.ext.ys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.sollator.bluetoothjar.BluetoothService;
import com.sollator.bluetoothjar.utils.DigitalTrans;

import fox.app.MainActivity;
import fox.app.Started;
import fox.core.ext.image.activity.PhotoPickerActivity;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YSProxyTest {
	/**
	 * Hex of the ASCII bytes of M1 and T1. The query reply carries them as hex, the connect result
	 * gives them back decoded as macBuffer and tac_timeBuffer, and the rate command sends the hex
	 * again.
	 */
	static final String MAC_HEX = DigitalTrans.bytesToHexString("M1".getBytes());
	static final String TAC_HEX = DigitalTrans.bytesToHexString("T1".getBytes());

	private MainActivity main;
	private YSProxy ys;

	/**
	 * Each test gets adapters made on its own app, as a fresh start of the program would.
	 */
	@Before
	public void start() throws Exception {
		// The static field adapter of both adapter classes is set back to null, so the adapters
		// are made anew on this test's application instead of being kept from an earlier test. The
		// shared BluetoothService manager is stopped before the start, and the permissions are
		// granted after it, before any proxy call.
		for (Class<?> c : new Class<?>[] { YSAdapter.class, YSRegisterAdapter.class }) {
			Field adapter = c.getDeclaredField("adapter");
			adapter.setAccessible(true);
			adapter.set(null, null);
		}
		BluetoothService.sharedManager().stop();
		main = Started.start(null);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The proxy is the object the page registered under the name YSProxy, so calls here take
		// the same path as calls from the page.
		ys = (YSProxy) Started.page().getJavascriptInterface("YSProxy");
	}

	/**
	 * Builds a query reply. After the command name and 1 come charge, device 7, product 5, 9, the
	 * hex MAC and TAC, macType, 1, 2 and 60. For query(0, 0) that is
	 * chaxueshebei,1,0,7,5,9,MAC_HEX,TAC_HEX,0,1,2,60, which the connect result reads as mStatus
	 * 31, device 7, product 5, wtype 0&1, dType 2 and macTime 60.
	 */
	private static String query(int charge, int macType) {
		return "chaxueshebei,1," + charge + ",7,5,9," + MAC_HEX + "," + TAC_HEX + "," + macType + ",1,2,60";
	}

	/**
	 * Unpacks a callback such as app.conn(0,"msg","{\"mStatus\":31}"). The text from the quote
	 * before the first { up to the closing bracket is a JSON string literal. Wrapping it as the
	 * value of d and reading d back undoes the escapes, and the result is parsed once more as an
	 * object. The data argument must begin with {.
	 */
	private static JSONObject data(String js) throws Exception {
		String quoted = js.substring(js.indexOf(",\"{") + 1, js.length() - 1);
		return new JSONObject(new JSONObject("{\"d\":" + quoted + "}").getString("d"));
	}

	/**
	 * Initialises, connects to Meter.MAC, answers the first query with charge 0 and macType 0, and
	 * waits for a successful connect callback; later commands in a test follow this one.
	 */
	private void connect() throws Exception {
		ys.initBlueDevice("app.init");
		ys.connDecive("[" + Meter.MAC + "]", "app.conn");
		assertEquals("chaxueshebei", Meter.read());
		Meter.answer(query(0, 0));
		Started.js("app.conn(0,");
	}

	/** Registers project 5 on device 7; the meter takes the project and answers the setting so. */
	private String register(String bigType, String littleType, String setting) throws Exception {
		// Two round trips. The project command goes out first, and only after its reply does the
		// setting command carry the big and little types. The setting reply decides the callback:
		// 1 gives status true, 0 a failure with code 2.
		ys.xiafaxiangmu("5", "7", bigType, littleType, "app.reg");
		assertEquals("xiafaxiangmu,5,7", Meter.read());
		Meter.answer("xiafaxiangmu,1,5,7");
		assertEquals("settingDecive,1," + bigType + "," + littleType, Meter.read());
		Meter.answer("settingDecive," + setting);
		return Started.js("app.reg");
	}

	@Test
	public void meterJobFromSearchToDisconnect() throws Exception {
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		// Bluetooth starts off, so the test shows that initBlueDevice turns it on.
		shadowOf(bluetooth).setEnabled(false);
		ys.initBlueDevice("app.init");
		assertEquals("app.init(0,\"初始化成功\",\"\")", Started.js("app.init"));
		assertTrue(bluetooth.isEnabled());

		ys.startSearch("app.found");
		// Meter.MAC is found twice and one other address once; the found callback lists Meter.MAC
		// only, and only once.
		for (String address : new String[] { Meter.MAC, "AA:11:22:33:44:55", Meter.MAC }) {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, bluetooth.getRemoteDevice(address)));
		}
		assertEquals("app.found(0,\"\",\"[\\\"" + Meter.MAC + "\\\"]\")", Started.js("app.found"));

		ys.connDecive("[" + Meter.MAC + "]", "app.conn");
		assertEquals("chaxueshebei", Meter.read());
		Meter.answer(query(0, 0));
		// The reply fields come back by name: device 7 and product 5 as sent, macBuffer and
		// tac_timeBuffer decoded from hex, and mStatus 31 for charge 0 on macType 0.
		JSONObject found = data(Started.js("app.conn(0,"));
		assertEquals(31, found.getInt("mStatus"));
		assertEquals(7, found.getInt("mdeviceid"));
		assertEquals(5, found.getInt("mproductid"));
		assertEquals("M1", found.getString("macBuffer"));
		assertEquals("T1", found.getString("tac_timeBuffer"));
		assertEquals("0&1", found.getString("wtype"));
		assertEquals(2, found.getInt("dType"));
		assertEquals(60, found.getInt("macTime"));

		// The empty third and fourth arguments leave the hex MAC and TAC of the connect reply to
		// go into the command. Prices are sent times 1000 and cut, not rounded: 1.5 becomes 1500,
		// 0.5 becomes 500, and 2.3456 becomes 2345, which is sent three times. The last three
		// arguments 30, 1, 2 go out as 2,1,30.
		ys.xiafafeilv(5, 9, "", "", "1", "3", "1.5", "4", "2.3456", "10", "0.5", "30", "1", "2", "app.rate");
		String[] rate = Meter.read().split(",");
		assertEquals("xiafafeilv,5,9,1," + MAC_HEX + "," + TAC_HEX, String.join(",", Arrays.copyOf(rate, 6)));
		// Only the length of the seventh field, 14 characters, is checked; the fields after it are
		// compared as text.
		assertEquals(14, rate[6].length());
		assertEquals("3,1500,4,2345,2345,2345,10,500,2,1,30",
				String.join(",", Arrays.copyOfRange(rate, 7, rate.length)));
		Meter.answer("xiafafeilv,1");
		assertEquals("app.rate(0,\"下发费率成功\",\"{\\\"mStatus\\\":32}\")", Started.js("app.rate"));

		// Ending the rate takes two commands. After the jieshufeilv reply the proxy sends
		// caijishuju by itself, and the callback comes only from that second reply.
		ys.jieshufeilv("app.end");
		assertEquals("jieshufeilv", Meter.read());
		Meter.answer("jieshufeilv,1,9");
		assertEquals("caijishuju", Meter.read());
		// The bill keeps the reply's texts as written. timeid is the third field and maccountid is
		// 9. The money stays 2.500 with its three decimals, and M1 is plain text, not hex.
		Meter.answer("caijishuju,1,261215213000,5,7,9,1,3,10.000,2.500,1.000,M1");
		JSONObject bill = data(Started.js("app.end(0,"));
		assertEquals("261215213000", bill.getString("timeid"));
		assertEquals(9, bill.getInt("maccountid"));
		assertEquals("2.500", bill.getString("consumeMoneString"));
		assertEquals("M1", bill.getString("macString"));

		// The arguments go into the command unchanged and in order.
		ys.fanhuicunchu("261215213000", "5", 7, 9, 3, "app.clear");
		assertEquals("fanhuicunchu,261215213000,5,7,9,3", Meter.read());
		Meter.answer("fanhuicunchu,1");
		assertEquals("app.clear(0,\"清除缓存成功\",\"\")", Started.js("app.clear"));

		assertEquals("app.reg(0,\"下发项目成功\",\"{\\\"status\\\":true}\")", register("1", "2", "1"));

		ys.qingchushebei("app.wipe");
		assertEquals("qingchushebei", Meter.read());
		Meter.answer("qingchushebei,1,5,7");
		// The wipe reply's 5,7 come back as status true with mdeviceid 7.
		JSONObject wiped = data(Started.js("app.wipe"));
		assertTrue(wiped.getBoolean("status"));
		assertEquals(7, wiped.getInt("mdeviceid"));

		ys.disConnect("app.off");
		// After disConnect the socket that Meter.socket returns is no longer connected.
		assertFalse(Meter.socket().isConnected());
		ys.destroyBlueDevice("app.destroy");
		assertEquals("app.destroy(0,\"销毁蓝牙成功\",\"\")", Started.js("app.destroy"));
		// Version and image picker need no meter; the picker is started on main as an activity for
		// a result.
		assertEquals("1.0.8", ys.getAppVersion());
		ys.openImagePicker("app.picked", "{\"maxNum\":2}");
		assertEquals(PhotoPickerActivity.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/** macType and charge of a query reply give mStatus; charge 3 on macType 2 also collects. */
	@Test
	public void queryStatusTable() throws Exception {
		connect();
		// Each row is macType, charge and the expected mStatus, and query takes the first two the
		// other way round. For example {2, 0, 33}: macType 2 with charge 0 answers 33. macType 5,
		// which has no other row, answers 31 with charge 1. The row {2, 3, 998} must stay last,
		// because that reply also makes the proxy send caijishuju, which would otherwise be read
		// where the next chaxueshebei is expected.
		int[][] table = { { 0, 1, 32 }, { 0, 2, 999 }, { 0, 3, 999 }, { 1, 3, 998 }, { 2, 0, 33 }, { 2, 1, 36 },
				{ 2, 2, 31 }, { 5, 1, 31 }, { 2, 3, 998 } };
		for (int[] row : table) {
			String callback = "app.q" + row[0] + row[1];
			ys.chaxunshebei(callback);
			assertEquals("chaxueshebei", Meter.read());
			Meter.answer(query(row[1], row[0]));
			assertEquals(callback, row[2], data(Started.js(callback)).getInt("mStatus"));
		}
		// The collect command that charge 3 on macType 2 set off is still waiting to be read.
		assertEquals("caijishuju", Meter.read());
	}

	@Test
	public void registerWithBothTypesZeroSendsNothingAndARefusedSettingFails() throws Exception {
		connect();
		// Both types 0 are refused at once with code 2 and status false, and Meter.idle shows
		// nothing was written.
		ys.xiafaxiangmu("5", "7", "0", "0", "app.none");
		assertEquals("app.none(2,\"请选择登记类型\",\"{\\\"status\\\":false}\")", Started.js("app.none"));
		assertTrue(Meter.idle());

		// A setting reply of 0, after the meter took the project, makes the register fail with
		// code 2.
		assertEquals("app.reg(2,\"下发项目失败\",\"{\\\"status\\\":false}\")", register("0", "1", "0"));
	}

	@Test
	public void connectFailureAnswersAnError() throws Exception {
		ys.initBlueDevice("app.init");
		// Init has turned Bluetooth on; turning it off afterwards makes the connect fail at once
		// with code 2, its own message and data {}.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		ys.connDecive("[" + Meter.MAC + "]", "app.off");
		assertEquals("app.off(2,\"蓝牙未开启\",\"{}\")", Started.js("app.off"));

		// The second init turns Bluetooth back on, so this connect fails only because Meter.socket
		// is closed, and with a different message.
		Meter.socket().close();
		ys.initBlueDevice("app.init");
		ys.connDecive("[" + Meter.MAC + "]", "app.conn");
		assertEquals("app.conn(2,\"连接失败\",\"{}\")", Started.js("app.conn"));
	}
}
