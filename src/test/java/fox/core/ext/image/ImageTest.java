/*
 * Drives the image picker and viewer that the page opens through ExtToolProxy, on top of a fake
 * media store listing three PNG files written to local storage. Each test follows one chain: the
 * proxy call starts an activity for result from MainActivity, the test builds that activity from
 * the captured intent and acts on its views, then hands its result back to MainActivity with
 * receiveResult. The answer then reaches the page as a JavaScript call that Started.js reads.
 * Without storage permission the picker asks for it first, and a refusal answers with code 2.
 */
package fox.core.ext.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import fox.app.MainActivity;
import fox.app.Started;
import fox.core.ext.image.activity.PhotoPickerActivity;
import fox.core.ext.image.activity.PhotoPreviewActivity;
import fox.core.resource.FileAccessor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import proxy.ExtToolProxy;

@RunWith(RobolectricTestRunner.class)
public class ImageTest {
	/**
	 * These are in the order the picker requests them; the denial test compares its request
	 * against this list.
	 */
	private static final String[] STORAGE = { "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE" };
	private MainActivity main;
	private File a, b, c;

	/** The device's image store: the three test images. */
	public static class Media extends ContentProvider {
		static String[] paths;
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			for (String path : paths) {
				cursor.addRow(new Object[] { path });
			}
			return cursor;
		}
		/**
		 * The camera test treats the recorded arg as the file path where the taken photo must
		 * appear.
		 */
		static String scanned;
		public Bundle call(String authority, String method, String arg, Bundle extras) {
			scanned = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * The provider is built last because it reads Media.paths, which holds the files just written.
	 */
	private void start(String... permissions) throws Exception {
		main = Started.start(null);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
		// The sizes differ so tests can tell the images apart; a is later rewritten as 30 by 60 to
		// check redraw.
		a = png("a.png", 60, 30);
		b = png("b.png", 40, 40);
		c = png("c.png", 20, 20);
		Media.paths = new String[] { a.getPath(), b.getPath(), c.getPath() };
		Robolectric.buildContentProvider(Media.class).create("media");
	}

	private static File png(String name, int width, int height) throws Exception {
		File file = FileAccessor.getInstance().getFile("local://img/" + name);
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	private ExtToolProxy tool() {
		return (ExtToolProxy) Started.page().getJavascriptInterface("ExtToolProxy");
	}

	/**
	 * Checks that the intent targets the expected activity, runs its full setup with that intent,
	 * then idles the main looper 100 ms so posted work has finished.
	 */
	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return activity;
	}

	/**
	 * Positions count grid cells; when the camera entry is shown it takes position 0 and every
	 * image shifts by one.
	 */
	private static void click(Activity picker, int position) {
		GridView grid = picker.findViewById(R.id.grid);
		grid.performItemClick(null, position, position);
	}

	private static String quoted(Object data) {
		return JSONObject.quote(data.toString());
	}

	@Test
	public void pickerTakesUpToTheMaximumPreviewsAndAnswersBase64() throws Exception {
		start(STORAGE);
		// With maxNum 2, clicking a and b selects them; clicking c is refused with a toast naming
		// 2. Clicking a again deselects it, so c gets in and the selection is b and c.
		tool().openImagePicker("app.picked", "{\"maxNum\":2}");
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		PhotoPickerActivity picker = open(PhotoPickerActivity.class, request);
		assertEquals(3, ((GridView) picker.findViewById(R.id.grid)).getAdapter().getCount());
		Toolbar bar = picker.findViewById(R.id.pickerToolbar);
		TextView title = (TextView) bar.getChildAt(0);
		assertEquals("选择图片", title.getText().toString());
		// Title and toolbar must contrast, their luminances differing by more than 0.5 on the 0 to
		// 1 scale.
		float background = Color.luminance(((ColorDrawable) bar.getBackground()).getColor());
		assertTrue(Math.abs(Color.luminance(title.getCurrentTextColor()) - background) > 0.5f);
		click(picker, 0);
		click(picker, 1);
		click(picker, 2);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("2"));
		click(picker, 0);
		click(picker, 2);

		// The preview shows b and c as "1/2". Discarding the current page drops b, and feeding the
		// viewer's result back makes the picker drop b too, leaving only c.
		picker.findViewById(R.id.btn_preview).performClick();
		ShadowActivity.IntentForResult preview = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(PhotoPreviewActivity.REQUEST_PREVIEW, preview.requestCode);
		PhotoPreviewActivity viewer = open(PhotoPreviewActivity.class, preview.intent);
		assertEquals("1/2 ", viewer.getSupportActionBar().getTitle());
		shadowOf(viewer).clickMenuItem(R.id.action_discard);
		viewer.onBackPressed();
		shadowOf(picker).receiveResult(preview.intent, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());

		picker.findViewById(R.id.btn_done).performClick();
		assertEquals(Arrays.asList(c.getPath()), shadowOf(picker).getResultIntent().getStringArrayListExtra("select_result"));
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		// The page receives a JSON array of each chosen file's bytes in Base64, passed as a quoted
		// string.
		String base64 = Base64.getEncoder().encodeToString(Files.readAllBytes(c.toPath()));
		assertEquals("app.picked(0,\"\"," + quoted(new JSONArray().put(base64)) + ")", Started.js("app.picked"));
	}

	@Test
	public void singlePickReturnsAtOnceAndTheCameraEntryReturnsThePhoto() throws Exception {
		start("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA");
		// With multiSelect false the bottom bar is hidden and one click finishes the picker. With
		// showCamera true a camera cell comes first, so position 2 is b and the grid holds 4
		// cells.
		tool().openImagePicker("app.picked", "{\"showCamera\":true,\"multiSelect\":false}");
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;

		PhotoPickerActivity picker = open(PhotoPickerActivity.class, request);
		assertEquals(View.GONE, picker.findViewById(R.id.picker_bar).getVisibility());
		click(picker, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(Arrays.asList(b.getPath()), shadowOf(picker).getResultIntent().getStringArrayListExtra("select_result"));

		picker = open(PhotoPickerActivity.class, request);
		assertEquals(4, ((GridView) picker.findViewById(R.id.grid)).getAdapter().getCount());
		click(picker, 0);
		Intent camera = shadowOf(picker).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertTrue(camera.hasExtra(MediaStore.EXTRA_OUTPUT));
		// a is copied to the path the provider recorded, so a real file exists when the camera
		// returns RESULT_OK with no data; the picker then answers that path.
		File photo = new File(Media.scanned);
		Files.copy(a.toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList(photo.getAbsolutePath()), shadowOf(picker).getResultIntent().getStringArrayListExtra("select_result"));
	}

	@Test
	public void pickerCancelDeclinedPermissionAndBadParams() throws Exception {
		start();
		// A JSON array instead of an object is rejected with code 2 before anything opens.
		tool().openImagePicker("app.bad", "[1]");
		assertTrue(Started.js("app.bad").startsWith("app.bad(2,"));

		tool().openImagePicker("app.denied", "{}");
		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		assertEquals(Arrays.asList(STORAGE), Arrays.asList(asked.requestedPermissions));
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		assertEquals("app.denied(2," + quoted("无权限访问扩展存储或相机") + ",\"\")", Started.js("app.denied"));

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		tool().openImagePicker("app.cancel", "{}");
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		PhotoPickerActivity picker = open(PhotoPickerActivity.class, request);
		// Backing out gives RESULT_CANCELED, which reaches the page as code 1 with an empty
		// message and empty data.
		picker.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals("app.cancel(1,\"\",\"\")", Started.js("app.cancel"));
	}

	@Test
	public void viewerPagesRedrawsDeletesUndoesAndAnswersObjects() throws Exception {
		start();
		JSONArray items = new JSONArray()
				.put(new JSONObject().put("image", "local://img/a.png").put("text", "A").put("time", 5))
				.put(new JSONObject().put("image", "local://img/b.png").put("text", "B").put("time", 6));
		// Index 1 opens on the second item, so the title reads "2/2 B". The last argument names
		// the page function, which is told the new index on each page change.
		tool().openImageViewer(new JSONObject().put("index", 1).put("canDelete", true).put("items", items).toString(), "app.viewed", "app.page");
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		PhotoPreviewActivity viewer = open(PhotoPreviewActivity.class, request);
		assertEquals("2/2 B", viewer.getSupportActionBar().getTitle());
		ViewPager pager = viewer.findViewById(R.id.vp_photos);
		pager.setCurrentItem(0, false);
		assertEquals("app.page(0,\"\",0)", Started.js("app.page"));
		assertEquals("1/2 A", viewer.getSupportActionBar().getTitle());

		// The pager keeps showing the old bitmap until reDraw(0) reloads page 0.
		png("a.png", 30, 60);
		assertFalse(shows(pager, 30, 60));
		((ImageProxy) Started.page().getJavascriptInterface("ImageProxy")).reDraw(0);
		assertTrue(shows(pager, 30, 60));

		// With two items, discarding removes the current one at once and shows a snackbar, whose
		// action brings it back.
		shadowOf(viewer).clickMenuItem(R.id.action_discard);
		assertEquals(1, pager.getAdapter().getCount());
		Started.waitFor(() -> viewer.findViewById(android.support.design.R.id.snackbar_action) != null);
		viewer.findViewById(android.support.design.R.id.snackbar_action).performClick();
		assertEquals(2, pager.getAdapter().getCount());

		viewer.onBackPressed();
		shadowOf(main).receiveResult(request, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		JSONArray answer = new JSONArray(new JSONArray("[" + Started.args("app.viewed") + "]").getString(2));
		assertEquals(2, answer.length());
		assertEquals("A", answer.getJSONObject(0).getString("text"));
		assertEquals(a.getAbsolutePath(), answer.getJSONObject(0).getString("image"));
		assertEquals("B", answer.getJSONObject(1).getString("text"));
		assertTrue(answer.getJSONObject(1).has("time"));
	}

	/**
	 * Only page views the pager has created are searched, and each child is cast to an ImageView
	 * showing a BitmapDrawable.
	 */
	private static boolean shows(ViewPager pager, int width, int height) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			BitmapDrawable drawable = (BitmapDrawable) ((ImageView) pager.getChildAt(i)).getDrawable();
			if (drawable.getBitmap().getWidth() == width && drawable.getBitmap().getHeight() == height) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void viewerOfPathsAsksBeforeDeletingTheLastAndAnswersPaths() throws Exception {
		start();
		// Discarding the only item first asks in a dialog; its negative button keeps the viewer
		// open, and a list of paths is answered as absolute paths.
		tool().openImageViewer("{\"items\":[\"local://img/b.png\"],\"canDelete\":true}", "app.viewed");
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		PhotoPreviewActivity viewer = open(PhotoPreviewActivity.class, request);
		shadowOf(viewer).clickMenuItem(R.id.action_discard);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(viewer.isFinishing());
		viewer.onBackPressed();
		shadowOf(main).receiveResult(request, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		assertEquals("app.viewed(0,\"\"," + quoted(new JSONArray().put(b.getAbsolutePath())) + ")", Started.js("app.viewed"));
	}

	@Test
	public void emptyItemsAnswerWithoutOpeningAndMissingItemsIsAnError() throws Exception {
		start();
		// An empty items array answers "[]" at once and starts no activity; an object without
		// items answers code 2.
		tool().openImageViewer("{\"items\":[]}", "app.empty", "");
		assertEquals("app.empty(0,\"\",\"[]\")", Started.js("app.empty"));
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		tool().openImageViewer("{}", "app.none");
		assertTrue(Started.js("app.none").startsWith("app.none(2,"));
	}
}
