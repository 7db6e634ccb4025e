package fox.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Base64;

import fox.core.ICallback;
import fox.core.proxy.ProxyLoader;
import fox.core.proxy.system.NativeProxy;
import fox.core.resource.FileAccessor;
import fox.device.system.R;
import fox.device.system.view.camera.CameraActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraDeviceTest {
	@Before
	public void start() throws Exception {
		Devices.start(null, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	private JSONArray shoot(String param, int shots) throws Exception {
		String cb = Devices.call("camera", "back", param);
		CameraActivity camera = Devices.launched(CameraActivity.class);
		for (int i = 0; i < shots; i++) {
			camera.findViewById(R.id.take).performClick();
		}
		Devices.back(camera);
		return Devices.answer(cb);
	}

	@Test
	public void aPhotoIsWrittenWithinItsBoundsAndAnswered() throws Exception {
		JSONArray answer = shoot("{\"path\":\"photo.jpg\",\"quality\":80,\"maxWidth\":50,\"base64\":true}", 1);

		assertEquals(0, answer.getInt(0));
		JSONObject result = new JSONObject(answer.getString(2));
		File photo = FileAccessor.getInstance().getFile("photo.jpg");
		assertEquals(photo.getAbsolutePath(), result.getString("path"));
		byte[] bytes = FileAccessor.getInstance().getRawContentAsBytes(photo);
		assertArrayEquals(bytes, Base64.decode(result.getString("base64Data"), Base64.NO_WRAP));
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
		assertEquals(50, bounds.outWidth);
		assertEquals(0xFFD8, (bytes[0] & 0xFF) << 8 | bytes[1] & 0xFF);
	}

	@Test
	public void aBurstWritesItsShotsIntoTheFolderUnderTheGivenNames() throws Exception {
		JSONArray answer = shoot("{\"mode\":\"burstShot\",\"path\":\"shots\",\"maxNum\":2,\"pathList\":[\"a.jpg\",\"b.jpg\"]}", 2);

		assertEquals(0, answer.getInt(0));
		JSONArray result = new JSONArray(answer.getString(2));
		assertEquals(2, result.length());
		File folder = FileAccessor.getInstance().getFile("shots");
		assertEquals(new File(folder, "a.jpg").getAbsolutePath(), result.getJSONObject(0).getString("path"));
		assertTrue(new File(folder, "b.jpg").length() > 0);
	}

	/**
	 * When nothing registers a NativeProxy (its natives and their extension point, which its
	 * constructor reads, come with other work), one that answers a fixed location is made without
	 * its constructor and stands under the proxy's name for this test only. With one registered,
	 * only the tags' presence is checked.
	 */
	@Test
	public void withLocationAndWatermarkThePhotoKeepsGpsTags() throws Exception {
		String name = Devices.main.getString(R.string.native_proxy);
		boolean fixed = ProxyLoader.getInstance().get(name) == null;
		if (fixed) {
			Class<?> unsafe = Class.forName("sun.misc.Unsafe");
			Field field = unsafe.getDeclaredField("theUnsafe");
			field.setAccessible(true);
			ProxyLoader.getInstance().put(name,
					unsafe.getMethod("allocateInstance", Class.class).invoke(field.get(null), FixedLocation.class));
		}
		JSONArray answer;
		try {
			answer = shoot("{\"path\":\"located.jpg\",\"location\":true,\"locationTimeout\":1000,\"watermark\":true}", 1);
		} finally {
			if (fixed) {
				Map<String, Object> proxies = ProxyLoader.getInstance().getAll();
				proxies.remove(name);
				ProxyLoader.getInstance().clear();
				for (Map.Entry<String, Object> proxy : proxies.entrySet()) {
					ProxyLoader.getInstance().put(proxy.getKey(), proxy.getValue());
				}
			}
		}

		assertEquals(0, answer.getInt(0));
		ExifInterface exif = new ExifInterface(new JSONObject(answer.getString(2)).getString("path"));
		float[] latLong = new float[2];
		assertTrue(exif.getLatLong(latLong));
		assertTrue(exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP).matches("\\d\\d:\\d\\d:\\d\\d"));
		if (fixed) {
			assertEquals(30.5, latLong[0], 1e-4);
			assertEquals(-120.25, latLong[1], 1e-4);
		}
	}

	@Test
	public void backCancelsWithCode1() throws Exception {
		String cb = Devices.call("camera", "front", "{}");
		CameraActivity camera = Devices.launched(CameraActivity.class);
		assertTrue(Devices.started.intent.getBooleanExtra("front", false));
		camera.findViewById(R.id.back).performClick();
		Devices.back(camera);

		assertEquals(1, Devices.answer(cb).getInt(0));
	}

	public static class FixedLocation extends NativeProxy {
		@Override
		public void call(String action, String param, ICallback callback) {
			if ("getLocation".equals(action)) {
				callback.run(0, "", "{\"latitude\":30.5,\"longitude\":-120.25,\"addrStr\":\"here\"}");
			}
		}
	}
}
