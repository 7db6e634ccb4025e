/*
 * Checks getLocation as the page reaches it through NativeProxy, and as the core LocationNative
 * and LocationService answer it, with fixes simulated on Robolectric's LocationManager. Each case
 * starts the app and grants or denies PERMISSIONS. It reads the answer either from the page's
 * callback script or from a callback that fills a one-element array, which Started.waitFor polls.
 */
package fox.app.ext.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import fox.app.MainActivity;
import fox.app.Started;
import fox.core.location.LocationService;
import fox.core.proxy.system.NativeProxy;
import fox.core.proxy.system.natives.LocationNative;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * getLocation as registered: the app's BaiduLocationNative (higher priority) over the core
 * LocationNative, both on the platform's LocationManager. BaiduLocationService keeps the context
 * of the first start that asks it for a location, so its cases share one start.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	/**
	 * The order matters: the first case compares this list, item by item, with the permissions the
	 * app asked for.
	 */
	public static final String[] PERMISSIONS = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };

	static Location fix(String provider, double latitude, double longitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// Stamped with the current time when the fix is made.
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void theAppsNativeAsksPermissionTimesOutWithoutAFixAndAnswersTheFix() throws Exception {
		MainActivity activity = Started.start(null);
		NativeProxy natives = (NativeProxy) Started.page().getJavascriptInterface("NativeProxy");

		// The first call, made without permissions, asks for them; with all denied it answers code
		// 2.
		natives.call("getLocation", "{\"timeout\":200}", "app.denied");
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(request.requestedPermissions));
		int[] denied = new int[request.requestedPermissions.length];
		Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
		assertEquals("app.denied(2,\"can not get location information\",\"\")", Started.js("app.denied"));

		shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
		// Granted, but with no fix within the 200 ms timeout, the answer is the same error.
		natives.call("getLocation", "{\"timeout\":200}", "app.none");
		assertEquals("app.none(2,\"can not get location information\",\"\")", Started.js("app.none"));

		// With a 20-second timeout the simulated GPS fix arrives in time and is answered as
		// latitude and longitude.
		natives.call("getLocation", "{\"timeout\":20000}", "app.fix");
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 30.5, 114.25));
		assertEquals("app.fix(0,\"\",\"{\\\"latitude\\\":30.5,\\\"longitude\\\":114.25}\")", Started.js("app.fix"));

		natives.call("setAutoUpdateLocation", "true", "app.auto");
		assertEquals("app.auto(0,\"\",\"\")", Started.js("app.auto"));
		// The flag is read from the BaiduLocationService singleton; turning it off is checked
		// without waiting for its callback.
		assertTrue(BaiduLocationService.getInstance().isAutoUpdateLocation());
		natives.call("setAutoUpdateLocation", "false", "app.off");
		assertFalse(BaiduLocationService.getInstance().isAutoUpdateLocation());
	}

	@Test
	public void theCoreNativeAnswersTheFixOfTheBestProvider() throws Exception {
		MainActivity activity = Started.start(null);
		shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
		final String[] answer = new String[1];
		// The callback writes into a one-element array, so the lambda can set it and waitFor can
		// see it.
		new LocationNative().call("getLocation", "", (code, message, data) -> answer[0] = code + " " + data);
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 22.5, 113.75));
		Started.waitFor(() -> answer[0] != null);
		assertEquals("0 {\"latitude\":22.5,\"longitude\":113.75}", answer[0]);
	}

	/** The core service's own wait; a fix another case left counts as too old here. */
	@Test
	public void theCoreServiceStopsListeningWhenItsWaitTimesOut() throws Exception {
		MainActivity activity = Started.start(null);
		shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		int listening = shadowOf(lm).getRequestLocationUpdateListeners().size();
		LocationService service = LocationService.getInstance();
		long valid = service.getMaxValidTime();
		// With a negative max valid time, a fix another case left counts as too old, so the 100 ms
		// wait can only time out.
		service.setMaxValidTime(-1);
		final String[] answer = new String[1];
		service.getLocation((code, message, data) -> answer[0] = code + " " + message, 100);
		Started.waitFor(() -> answer[0] != null);
		// The singleton's valid time is restored before the asserts, so a failing assert does not
		// leave it changed for later tests.
		service.setMaxValidTime(valid);
		assertEquals("2 定位超时", answer[0]);
		// The listener count is back to its earlier value, so the timed-out request stopped
		// listening.
		assertEquals(listening, shadowOf(lm).getRequestLocationUpdateListeners().size());
	}
}
