/*
 * Exercises FileProxy as the page uses it: reads and writes that answer through callbacks, intents
 * started to view or pick files with results fed back, storage permission requests, and path
 * resolution by scheme. Each test starts the app and uses the activity's files directory as the
 * local root.
 */
package fox.core.proxy.file;

import static fox.core.proxy.Calls.call;
import static fox.core.proxy.Calls.reply;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import fox.app.MainActivity;
import fox.app.Started;
import fox.core.util.PropertiesUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FileProxyTest {
	/**
	 * The two storage permissions, which the proxy asks for together.
	 */
	private static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE };

	private MainActivity activity;
	private FileProxy files;
	private String root;

	@Before
	public void start() throws Exception {
		activity = Started.start(null);
		files = (FileProxy) Started.page().getJavascriptInterface("FileProxy");
		root = activity.getFilesDir().getAbsolutePath();
	}

	@Test
	public void readsWritesListsCopiesMovesAndDeletes() throws Exception {
		assertEquals(reply(0, "", root + "/docs/a.txt"),
				call(cb -> files.setContentAsString("local://docs/a.txt", "你好 fox", "UTF-8", cb)));
		assertEquals(reply(0, "", "你好 fox"), call(cb -> files.getContentAsString("docs/a.txt", "UTF-8", cb)));
		// NO_WRAP keeps the text on one line; the four bytes, including 255, round-trip, and
		// length reports 4.
		String base64 = Base64.encodeToString(new byte[] { 0, 1, 2, (byte) 255 }, Base64.NO_WRAP);
		assertEquals(reply(0, "", root + "/docs/b.bin"), call(cb -> files.setContentAsBase64("docs/b.bin", base64, cb)));
		assertEquals(reply(0, "", base64), call(cb -> files.getContentAsBase64("local://docs/b.bin", cb)));

		assertTrue(files.exists("docs") && files.isDirectory("docs") && !files.isFile("docs"));
		assertTrue(files.isFile("docs/b.bin") && !files.isDirectory("docs/b.bin"));
		assertEquals(4, files.length("docs/b.bin"));
		String list = call(cb -> files.list("local://docs", cb));
		// The list data is itself a JSON array of absolute paths, so the callback text is parsed
		// twice.
		JSONArray children = new JSONArray(new JSONArray("[" + list + "]").getString(2));
		assertEquals(new HashSet<>(Arrays.asList(root + "/docs/a.txt", root + "/docs/b.bin")),
				new HashSet<>(Arrays.asList(children.getString(0), children.getString(1))));

		assertEquals(reply(0, "", root + "/copy/a.txt"), call(cb -> files.copy("docs/a.txt", "copy/a.txt", cb)));
		// Move replies with the target and removes the source.
		assertEquals(reply(0, "", root + "/moved/a.txt"), call(cb -> files.move("copy/a.txt", "moved/a.txt", cb)));
		assertFalse(files.exists("copy/a.txt"));
		assertEquals(reply(0, "", "你好 fox"), call(cb -> files.getContentAsString("moved/a.txt", "UTF-8", cb)));
		// Deleting the folder removes the files in it too.
		assertEquals(reply(0, "", "success"), call(cb -> files.delete("docs", cb)));
		assertFalse(files.exists("docs"));
	}

	@Test
	public void opensWithAnotherAppAndChoosesAFile() throws Exception {
		call(cb -> files.setContentAsString("local://docs/a.txt", "text", "UTF-8", cb));
		// openFile replies with the path as given and starts a view intent typed from the .txt
		// extension.
		assertEquals(reply(0, "", "local://docs/a.txt"), call(cb -> files.openFile("local://docs/a.txt", cb)));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals(Uri.fromFile(new File(root + "/docs/a.txt")), view.getData());

		// Granting storage first lets choose start the picker without a permission request.
		shadowOf(activity.getApplication()).grantPermissions(STORAGE);
		String chosen = call(cb -> {
			files.choose("", "[\"txt\",\"html\"]", cb);
			Intent get = shadowOf(activity).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
			assertEquals("*/*", get.getType());
			assertArrayEquals(new String[] { "text/plain", "text/html" }, get.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
			// The picked file is fed back inside the call, so the reply lands under this call's
			// callback.
			shadowOf(activity).receiveResult(get, Activity.RESULT_OK,
					new Intent().setData(Uri.fromFile(new File(root + "/docs/a.txt"))));
		});
		assertEquals(reply(0, "", root + "/docs/a.txt"), chosen);
		// A cancelled pick answers code 1 with its message and empty data.
		assertEquals(reply(1, "取消选择", ""), call(cb -> {
			files.choose("", "[\"txt\"]", cb);
			Intent get = shadowOf(activity).getNextStartedActivityForResult().intent;
			shadowOf(activity).receiveResult(get, Activity.RESULT_CANCELED, null);
		}));
		// A document Uri from the external storage provider with the encoded id
		// "primary:Download/a.txt" resolves to Download/a.txt under external storage.
		Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fa.txt");
		assertEquals(reply(0, "", new File(Environment.getExternalStorageDirectory(), "Download/a.txt").getPath()),
				call(cb -> {
					files.choose("", "[\"txt\"]", cb);
					Intent get = shadowOf(activity).getNextStartedActivityForResult().intent;
					shadowOf(activity).receiveResult(get, Activity.RESULT_OK, new Intent().setData(document));
				}));
	}

	@Test
	public void missingFilesAndDeclinedPermissionAnswerErrors() throws Exception {
		// A missing file answers code 2, with its absolute path in the message.
		assertEquals(reply(2, "file[" + root + "/none.txt]not exist", ""),
				call(cb -> files.getContentAsString("none.txt", "UTF-8", cb)));
		assertEquals(reply(2, "delete file fail", "fail"), call(cb -> files.delete("none.txt", cb)));
		assertEquals(reply(2, "open file fail", "fail"), call(cb -> files.openFile("none.txt", cb)));
		JSONArray copy = new JSONArray("[" + call(cb -> files.copy("none.txt", "copy.txt", cb)) + "]");
		assertEquals(2, copy.getInt(0));
		// The copy failure message starts with the source's absolute path.
		assertTrue(copy.getString(1).startsWith(root + "/none.txt"));

		assertEquals(reply(2, "无权限访问存储", "fail"), call(cb -> {
			files.applyExtStoragePermission(cb);
			// Both storage permissions are requested together, and denying both answers code 2.
			ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
			assertEquals(new HashSet<>(Arrays.asList(STORAGE)), new HashSet<>(Arrays.asList(asked.requestedPermissions)));
			activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
					new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		}));
		shadowOf(activity.getApplication()).grantPermissions(STORAGE);
		// With the permissions already granted, the reply is success.
		assertEquals(reply(0, "", "success"), call(cb -> files.applyExtStoragePermission(cb)));
	}

	@Test
	public void aMimeTypeMappingKeepsAnEqualsSignInItsType() throws Exception {
		Map<String, String> types = PropertiesUtil.load(
				new ByteArrayInputStream("txt = text/plain;charset=UTF-8\n".getBytes("UTF-8")), "UTF-8");
		assertEquals("text/plain;charset=UTF-8", types.get("txt"));
	}

	@Test
	public void pathsFollowTheirScheme() {
		assertEquals(root + "/a/b.txt", files.getAbsolutePath("local://a/b.txt/"));
		assertEquals(activity.getCacheDir().getAbsolutePath() + "/c", files.getAbsolutePath("localCache:///c"));
		assertEquals("/x/y", files.getAbsolutePath("file:///x/y"));
		assertEquals(root + "/www/index.html", files.getAbsolutePath("www\\index.html"));
		// a leading slash keeps the path only when its first segment is a directory
		assertEquals(root + "/nodir/z", files.getAbsolutePath("/nodir/z"));
		assertEquals(root + "/z", files.getAbsolutePath(root + "/z"));
	}
}
