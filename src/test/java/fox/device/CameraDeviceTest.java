/*
 * Drives the camera device end to end. Each test calls it as the page would, builds the
 * CameraActivity the main activity started, clicks its buttons, hands the result back and reads
 * the page's answer. Code 0 means success and code 1 a cancel. The data slot holds JSON with the
 * saved path and base64 bytes, or a list of shots. Files are checked through FileAccessor, which
 * resolves the relative paths the page passes.
 */
package fox.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.util.Base64;

import fox.app.Started;
import fox.app.ext.location.BaiduLocationService;
import fox.app.ext.location.LocationTest;
import fox.core.resource.FileAccessor;
import fox.core.util.TempFileGenerator;
import fox.device.system.R;
import fox.device.system.view.camera.CameraActivity;
import fox.device.system.view.camera.CircleButton;

import java.io.File;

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

	/**
	 * No back click follows, so the take clicks must finish the activity themselves: one shot for
	 * a single photo, maxNum shots for a burst. Otherwise the finishing check in Devices.back
	 * fails.
	 */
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
	public void aPhotoIsWrittenWithinItsBoundsIntoANewFolderAndAnswered() throws Exception {
		// The receipts/2024 folders don't exist beforehand, so the photo must create them. It is
		// bounded by maxWidth 50, and its bytes must come back in base64Data.
		JSONArray answer = shoot("{\"path\":\"receipts/2024/photo.jpg\",\"quality\":80,\"maxWidth\":50,\"base64\":true}", 1);

		assertEquals(0, answer.getInt(0));
		JSONObject result = new JSONObject(answer.getString(2));
		File photo = FileAccessor.getInstance().getFile("receipts/2024/photo.jpg");
		assertEquals(photo.getAbsolutePath(), result.getString("path"));
		byte[] bytes = FileAccessor.getInstance().getRawContentAsBytes(photo);
		assertArrayEquals(bytes, Base64.decode(result.getString("base64Data"), Base64.NO_WRAP));
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// inJustDecodeBounds reads only the header, so outWidth gives the stored width without
		// decoding any pixels.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
		assertEquals(50, bounds.outWidth);
		// 0xFFD8 is the JPEG start-of-image marker. Each byte is masked with 0xFF because Java
		// bytes are signed, then the first is shifted high and joined with the second.
		assertEquals(0xFFD8, (bytes[0] & 0xFF) << 8 | bytes[1] & 0xFF);
	}

	@Test
	public void aBurstWritesItsShotsIntoTheFolderUnderTheGivenNames() throws Exception {
		// Two take clicks match maxNum 2, and the shots take the pathList names in order inside
		// the shots folder.
		JSONArray answer = shoot("{\"mode\":\"burstShot\",\"path\":\"shots\",\"maxNum\":2,\"pathList\":[\"a.jpg\",\"b.jpg\"]}", 2);

		assertEquals(0, answer.getInt(0));
		JSONArray result = new JSONArray(answer.getString(2));
		assertEquals(2, result.length());
		File folder = FileAccessor.getInstance().getFile("shots");
		assertEquals(new File(folder, "a.jpg").getAbsolutePath(), result.getJSONObject(0).getString("path"));
		assertTrue(new File(folder, "b.jpg").length() > 0);
	}

	/**
	 * The location native (a fresh one: it keeps the context it first saw) gets no fix in time, so
	 * the photo is tagged with latitude and longitude -1, in the forms EXIF takes.
	 */
	@Test
	public void withLocationAndWatermarkThePhotoKeepsGpsTags() throws Exception {
		shadowOf(Devices.main.getApplication()).grantPermissions(LocationTest.PERMISSIONS);
		Started.fresh(BaiduLocationService.class);

		JSONArray answer = shoot("{\"path\":\"located.jpg\",\"location\":true,\"locationTimeout\":300,\"watermark\":true}", 1);

		assertEquals(0, answer.getInt(0));
		ExifInterface exif = new ExifInterface(new JSONObject(answer.getString(2)).getString("path"));
		float[] latLong = new float[2];
		assertTrue(exif.getLatLong(latLong));
		assertEquals(-1, latLong[0], 1e-4);
		assertEquals(-1, latLong[1], 1e-4);
		// Only the hh:mm:ss form is checked, since the value depends on the clock.
		assertTrue(exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP).matches("\\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void aPathListOfNullOpensTheCamera() throws Exception {
		String cb = Devices.call("camera", "back", "{\"pathList\":null}");
		CameraActivity camera = Devices.launched(CameraActivity.class);
		// A JSON null pathList must not reach the intent as an array extra. The back button then
		// cancels with code 1.
		assertNull(Devices.started.intent.getStringArrayExtra("pathList"));
		camera.findViewById(R.id.back).performClick();
		Devices.back(camera);
		assertEquals(1, Devices.answer(cb).getInt(0));
	}

	/** The generator's own calls with a folder or a named path; no job passes either yet. */
	@Test
	public void aTempFileGoesUnderTheGivenFolderOrName() throws Exception {
		FileAccessor files = FileAccessor.getInstance();
		TempFileGenerator named = new TempFileGenerator("localCache://tmp/t", 100, new String[] { "local://named/shot" });
		File shot = named.createTimeStampTmpFile("jpg");
		assertEquals(files.getFile("local://named/shot.jpg"), shot);
		assertTrue(shot.isFile());
		// A second call gives the same named file, not a new timestamped one.
		assertEquals(shot, named.createTimeStampTmpFile("jpg"));
		assertEquals(files.getFile("local://other/1.png"), named.createCircleTmpFile("local://other", "png"));
	}

	@Test
	public void aButtonDrawsTheBitmapItIsGivenAndLeavesItToItsOwner() throws Exception {
		Devices.call("camera", "back", "{}");
		CameraActivity camera = Devices.launched(CameraActivity.class);
		CircleButton take = (CircleButton) camera.findViewById(R.id.take);
		Bitmap icon = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		take.setImageBitmap(icon);
		// Drawing onto a canvas of the button's size must leave the caller's bitmap unrecycled.
		take.draw(new Canvas(Bitmap.createBitmap(take.getWidth(), take.getHeight(), Bitmap.Config.ARGB_8888)));
		assertFalse(icon.isRecycled());
		camera.findViewById(R.id.back).performClick();
		Devices.back(camera);
	}

	@Test
	public void backCancelsWithCode1() throws Exception {
		String cb = Devices.call("camera", "front", "{}");
		CameraActivity camera = Devices.launched(CameraActivity.class);
		// The front action differs from back by this extra, set to true.
		assertTrue(Devices.started.intent.getBooleanExtra("front", false));
		camera.findViewById(R.id.back).performClick();
		Devices.back(camera);

		assertEquals(1, Devices.answer(cb).getInt(0));
	}
}
