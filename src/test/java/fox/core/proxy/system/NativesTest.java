/*
 * Tests the actions that NativeProxy dispatches by name, as the page calls them. Each reply is
 * evaluated on the page as a call of the named callback with a code, a message and data: for
 * example app.v(0,"","1.2.3") on success, and code 2 with a message and empty data on an error.
 * Tests set up platform state through Robolectric shadows or a loopback HttpServer, send one
 * action through ask or call, and compare the script text or the intents the activity started. The
 * last test also checks that ObjectFactory scopes decide whether an instance is shared.
 */
package fox.core.proxy.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import fox.app.MainActivity;
import fox.app.Started;
import fox.core.comm.AddressManager;
import fox.core.prototype.ObjectFactory;
import fox.core.resource.FileAccessor;
import fox.core.util.Scope;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The natives of NativeProxy as the page calls them: JS → NativeProxy.call → the INative → the
 * page's callback.
 */
@RunWith(RobolectricTestRunner.class)
public class NativesTest {
	/**
	 * Looks the proxy up on the current page, so a test must have started the app first.
	 */
	static NativeProxy natives() {
		return (NativeProxy) Started.page().getJavascriptInterface("NativeProxy");
	}

	/**
	 * Sends one action with its JSON parameter. It returns what Started.js gives for the callback
	 * name followed by "(", and the assertions compare that to the whole reply script the action
	 * evaluated.
	 */
	static String ask(String action, String param, String callback) throws Exception {
		natives().call(action, param, callback);
		return Started.js(callback + "(");
	}

	@Test
	public void versionQueriesAnswerAndRestartRelaunches() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getAddress to build
		// the version address setting.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The "\A" delimiter makes next() return the whole request body as one token.
			String form = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
			// listStamp gets one tab-separated line of path, stamp and size, and fileExists gets
			// false. This single 42-byte entry is what checkVersion reports below as one download
			// of size 42.
			String body = form.contains("app=listStamp") ? "www/new.js\tabc\t42" : form.contains("app=fileExists") ? "false" : "";
			exchange.sendResponseHeaders(200, body.getBytes("UTF-8").length);
			exchange.getResponseBody().write(body.getBytes("UTF-8"));
			exchange.close();
		});
		server.start();
		try {
			MainActivity activity = Started.start("version/address = [http://127.0.0.1:" + server.getAddress().getPort() + "]\n");
			// Clears the version address list held by AddressManager before the version actions
			// read it.
			AddressManager.setVersionAddressList(null);
			Started.write("version/version.ini", "1.2.3");

			// String data is JSON-quoted in the reply, while numbers such as the version code 8
			// and booleans appear bare.
			assertEquals("app.v(0,\"\",\"1.2.3\")", ask("getVersion", "", "app.v"));
			// checkVersion's data is a JSON object serialized into a string. Its inner quotes are
			// therefore escaped once in the reply and once more in the Java literal.
			assertEquals("app.c(0,\"\",\"{\\\"needUpdate\\\":true,\\\"needDownloadCount\\\":1,\\\"needDownloadSize\\\":42}\")",
					ask("checkVersion", "", "app.c"));
			assertEquals("app.n(0,\"\",\"1.0.8\")", ask("getAppVersionName", "", "app.n"));
			assertEquals("app.code(0,\"\",8)", ask("getAppVersionCode", "", "app.code"));
			assertEquals("app.apk(0,\"\",\"{\\\"versionCode\\\":8,\\\"versionName\\\":\\\"1.0.8\\\",\\\"packageName\\\":\\\"fox.app\\\"}\")",
					ask("getApkInfo", "", "app.apk"));

			// restart finishes the current activity and starts MainActivity again, which the next
			// started intent shows.
			natives().call("restart", "", "app.r");
			assertTrue(activity.isFinishing());
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void telephonyAnswersAndCallPhoneAnswersWhenTheCallEnds() throws Exception {
		MainActivity activity = Started.start(null);
		// Grants the phone-state and call permissions so that the getters and callPhone reach the
		// shadowed TelephonyManager.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("860000000000001");
		shadowOf(tm).setSubscriberId("460001234567890");
		shadowOf(tm).setLine1Number("13800000000");

		assertEquals("app.imei(0,\"\",\"860000000000001\")", ask("getIMEI", "", "app.imei"));
		assertEquals("app.imsi(0,\"\",\"460001234567890\")", ask("getIMSI", "", "app.imsi"));
		assertEquals("app.no(0,\"\",\"13800000000\")", ask("getNumber", "", "app.no"));

		natives().call("callPhone", "{\"number\":\"10086\"}", "app.call");
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:10086", dial.getDataString());
		// The callback must wait for a call that went off hook and then returned to idle. An idle
		// before off-hook gives no reply, and off-hook alone gives none either; only the second
		// idle evaluates app.call with an empty object.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "");
		assertFalse(Started.page().getLastEvaluatedJavascript().startsWith("app.call"));
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		assertEquals("app.call(0,\"\",\"{}\")", Started.js("app.call"));

		// With no number in the parameter, callPhone opens the dialer with ACTION_DIAL instead of
		// placing a call with ACTION_CALL.
		natives().call("callPhone", "", "app.dial");
		assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "");
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		assertEquals("app.dial(0,\"\",\"{}\")", Started.js("app.dial"));
	}

	@Test
	public void networkFactsComeFromThePlatformAndShutdownFinishes() throws Exception {
		MainActivity activity = Started.start(null);
		ConnectivityManager cm = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is disconnected while mobile data is connected, so checkWifi answers false even
		// though a network is up.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("app.wifi(0,\"\",false)", ask("checkWifi", "", "app.wifi"));

		// Builds the expected replies from every non-loopback IPv4 address of the machine running
		// the test. getLocalIP may return any one of them, or null when there is none.
		List<String> ips = new ArrayList<String>();
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress ip : Collections.list(ni.getInetAddresses())) {
				if (ip instanceof Inet4Address && !ip.isLoopbackAddress()) {
					ips.add("app.ip(0,\"\",\"" + ip.getHostAddress() + "\")");
				}
			}
		}
		String ip = ask("getLocalIP", "", "app.ip");
		assertTrue(ip, ips.isEmpty() ? ip.equals("app.ip(0,\"\",null)") : ips.contains(ip));
		// Only the prefix with code 0 is checked, because the MAC data depends on the machine.
		assertTrue(ask("getLocalMac", "", "app.mac").startsWith("app.mac(0,"));

		natives().call("shutdown", "", "app.s");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void addWatermarkRewritesTheImageAndAnEmptyPathIsAnError() throws Exception {
		Started.start(null);
		File image = FileAccessor.getInstance().getFile("local://photo.png");
		OutputStream out = new FileOutputStream(image);
		Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Setting the modification time to 0 lets the later check prove that the watermark rewrote
		// the file.
		image.setLastModified(0);

		String json = "{\"watermarks\":[\"2026-12-15\",\"fox\"],\"x\":5,\"y\":5,\"fontSize\":12,\"path\":\"local://photo.png\"}";
		// The reply data is the same path, with its slashes written as \/ inside the JSON string.
		assertEquals("app.w(0,\"\",\"local:\\/\\/photo.png\")", ask("addWatermark", json, "app.w"));
		assertTrue(image.lastModified() > 0);
		// An empty path fails with code 2 and the message "file not exist", and the data is empty.
		assertEquals("app.e(2,\"file not exist\",\"\")", ask("addWatermark", "{\"watermarks\":[\"a\"],\"path\":\"\"}", "app.e"));
	}

	@Test
	public void unknownActionsAreErrorsAndScopesDecideTheInstance() throws Exception {
		Started.start(null);
		// An action name with no native behind it fails with code 2 and the message "unknown
		// action".
		assertEquals("app.u(2,\"unknown action\",\"\")", ask("noSuchAction", "{}", "app.u"));

		ObjectFactory factory = ObjectFactory.getInstance();
		String platform = "fox.core.proxy.system.natives.PlatformNative";
		// Scope.singleton returns the same instance for a class name on every call, while
		// Scope.prototype returns a new one each time.
		assertSame(factory.get(platform, Scope.singleton), factory.get(platform, Scope.singleton));
		assertNotSame(factory.get(platform, Scope.prototype), factory.get(platform, Scope.prototype));
	}
}
