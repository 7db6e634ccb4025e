/*
 * Drives the version update that runs at boot against a FileService on loopback. Each test lays
 * out files, then starts or boots the app with settings text that points version/address at the
 * service and names the update tasks. It then checks the local files, the requests the service
 * recorded, the dialogs offered, and whether the activity rebooted or launched the installer or a
 * download. prepare makes a fresh MainActivity the platform's so that FileAccessor can resolve
 * paths before the boot. stop shuts the service down and clears the address list so that no test
 * sees another's server.
 */
package fox.core.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import fox.app.MainActivity;
import fox.app.Started;
import fox.core.Platform;
import fox.core.boot.NullProgressMonitor;
import fox.core.comm.AddressManager;
import fox.core.resource.FileAccessor;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VersionTest {
	/**
	 * The resource version file on the service. Putting a value there makes the served resources
	 * differ from the local version/version.ini.
	 */
	private static final String VERSION = "update/resource/android/configuration/version.ini";
	/**
	 * An APK file name on the service that carries version name 1.0.9 and code 9, newer than the
	 * installed 1.0.8 with code 8.
	 */
	private static final String APK = "apk/fox.app-v1.0.9-9.apk";
	private FileService service;

	/** Makes a MainActivity the platform's before the boot, as Started.boot does, so files can be laid out. */
	@Before
	public void prepare() {
		AddressManager.setVersionAddressList(null);
		Platform.getInstance().setMainActivity(Robolectric.buildActivity(MainActivity.class).get());
	}

	@After
	public void stop() {
		if (service != null) {
			service.stop();
		}
		AddressManager.setVersionAddressList(null);
	}

	@Test
	public void firstStartReleasesTheBundledContentOnce() throws Exception {
		Started.start(null);
		// version.init records the released app as versionCode-versionName, so "8-1.0.8" here.
		assertEquals("8-1.0.8", read("local://version.init"));
		assertTrue(read("local://www/index.html").contains("<html"));

		// With the record unchanged, a second start keeps the edited page, so bundled content is
		// released only once per app version.
		Started.write("local://www/index.html", "changed");
		Started.start(null);
		assertEquals("changed", read("local://www/index.html"));

		// An older record such as "7-1.0.7" makes the next start release the bundled content again
		// and rewrite the record.
		Started.write("local://version.init", "7-1.0.7");
		Started.start(null);
		assertTrue(read("local://www/index.html").contains("<html"));
		assertEquals("8-1.0.8", read("local://version.init"));
	}

	@Test
	public void bootUpdatesResourcesFromTheFileService() throws Exception {
		service = new FileService();
		service.put(VERSION, "2");
		service.put("www/index.html", "<html>new</html>");
		service.put("www/js/a.js", "var a;");
		service.put("www/b.css", "b {}");
		service.put("doc/readme.txt", "read me");
		service.put("doc/big.bin", "0123456789012345678901234567890123456789012345678901234567890123456789");
		Started.write("local://www/old.txt", "old");
		Started.start(service.settings() + "version/updateTasks = [www,local://www];"
				+ "{requestPath:doc,savePath:local://doc,largeFileSize:40}\n");

		assertEquals("<html>new</html>", read("local://www/index.html"));
		assertEquals("var a;", read("local://www/js/a.js"));
		assertEquals("b {}", read("local://www/b.css"));
		// A local file that the service no longer lists is removed by the update.
		assertFalse(file("local://www/old.txt").exists());
		assertEquals("read me", read("local://doc/readme.txt"));
		assertEquals(new String(service.files.get("doc/big.bin"), "UTF-8"), read("local://doc/big.bin"));
		assertEquals("2", read("local://version/version.ini"));
		assertTrue(service.apps.contains("downloadFiles www"));
		assertTrue(service.apps.contains("downloadFile doc/readme.txt"));
		assertTrue(service.apps.contains("pagingDownloadFile doc/big.bin"));
	}

	/** A task run on its own fetches the small files it queued before a large one that comes last. */
	@Test
	public void aRunFetchesTheQueuedSmallFilesWhenALargeOneComesLast() throws Exception {
		service = new FileService();
		service.put("doc/a.txt", "a");
		service.put("doc/b.txt", "b");
		service.put("doc/big.bin", "0123456789012345678901234567890123456789012345678901234567890123456789");
		String settings = service.settings();
		Started.start(settings + "version/updateEnabled = false\n");
		String address = settings.substring(settings.indexOf('[') + 1, settings.indexOf(']'));
		// The last argument, 40, again puts the 70-byte big.bin over the large-file size, after
		// the two small files in the listing.
		UpdateTask task = new UpdateTask(address, "doc", file("local://doc"), 10000, 50, 3145728, 40);
		assertEquals(0, task.run(new NullProgressMonitor()).getCode());
		assertEquals("a", read("local://doc/a.txt"));
		assertEquals("b", read("local://doc/b.txt"));
		assertEquals(new String(service.files.get("doc/big.bin"), "UTF-8"), read("local://doc/big.bin"));
	}

	@Test
	public void aRestartTaskRebootsTheAppAfterItsUpdate() throws Exception {
		service = new FileService();
		service.put("www/a.txt", "a");
		// The third element, true, marks www as a task after which the app reboots.
		MainActivity activity = Started.boot(service.settings() + "version/updateTasks = [www,local://www,true]\n");
		assertRebooted(activity);
		assertEquals("a", read("local://www/a.txt"));
	}

	@Test
	public void apkUpdateDownloadsTheNewestApkAndStartsTheInstaller() throws Exception {
		service = new FileService();
		service.put("apk/fox.app-v1.0.7-7.apk", "old apk");
		service.put(APK, "new apk");
		// Registers package info for the path where the APK will be downloaded, with version code
		// 9 to match its file name.
		File apk = archive(9);
		MainActivity activity = Started.boot(service.settings());
		// Accepts the offered update. The dialog's message is the prompt that asks whether to
		// update to the new version.
		AlertDialog ask = Started.press(null, AlertDialog.BUTTON_POSITIVE);
		assertEquals("检测到新版本，是否进行更新？", shadowOf(ask).getMessage().toString());
		Started.waitFinishing(activity);

		// Only the newest APK listed under apk is downloaded, so the file holds "new apk" and not
		// the 1.0.7 content.
		assertEquals("new apk", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(Uri.fromFile(apk), installer.getData());
	}

	@Test
	public void anApkOfAnotherVersionCodeIsNotInstalled() throws Exception {
		service = new FileService();
		service.put(APK, "new apk");
		// The archive reports code 7 while the file name says 9. The mismatch dialog follows and
		// no installer is started.
		archive(7);
		MainActivity activity = Started.boot(service.settings());
		AlertDialog ask = Started.press(null, AlertDialog.BUTTON_POSITIVE);
		AlertDialog fault = Started.press(ask, AlertDialog.BUTTON_POSITIVE);
		assertTrue(shadowOf(fault).getMessage().toString().contains("APK版本信息不一致"));
		Started.waitFinishing(activity);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void anOlderAppVersionOffersExitOrTheDownloadAddress() throws Exception {
		service = new FileService();
		// A newer app version on the service than the installed 1.0.8.
		service.put("update/resource/android/configuration/appversion.ini", "1.0.9");
		// The download address is URL-encoded in the settings, and the VIEW intent carries it
		// decoded.
		MainActivity activity = Started.boot(service.settings()
				+ "version/downloadAddress_fox.app = http%3A%2F%2F127.0.0.1%3A1%2Ffox.apk\n");
		AlertDialog ask = Started.press(null, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("下载", ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		Started.waitFinishing(activity);
		Intent download = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://127.0.0.1:1/fox.apk", download.getDataString());
	}

	@Test
	public void withNoAddressOrUpdateOffTheBootGoesOnWithoutNetwork() throws Exception {
		// Updates are enabled but the address is empty, so the boot makes no request and writes no
		// version file.
		Started.start("version/updateEnabled = true\nversion/address = \n");
		assertFalse(file("local://version/version.ini").exists());

		service = new FileService();
		service.put(VERSION, "2");
		// With updates turned off, no request reaches the service even though it has a newer
		// version.
		Started.start(service.settings() + "version/updateEnabled = false\n");
		assertTrue(service.apps.isEmpty());
	}

	@Test
	public void anUnreachableServerOffersWhatThePolicySays() throws Exception {
		service = new FileService();
		String settings = service.settings();
		// Stopped before the boot, so the recorded port refuses connections.
		service.stop();
		service = null;
		MainActivity activity = Started.boot(settings);
		AlertDialog offer = Started.press(null, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("忽略", offer.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// The neutral button has no text, so this failure offers only the positive and negative
		// choices.
		assertEquals(0, offer.getButton(AlertDialog.BUTTON_NEUTRAL).getText().length());
		Started.press(offer, AlertDialog.BUTTON_POSITIVE);
		Started.waitFinishing(activity);
	}

	@Test
	public void aFileWhoseMD5DoesNotMatchFailsTheUpdateAndRetryReboots() throws Exception {
		service = new FileService();
		service.put(VERSION, "2");
		service.put("www/index.html", "<html>new</html>");
		service.wrongMD5 = "www/index.html";
		// Forces the update through a www task, with further task settings given in bracket form.
		MainActivity activity = Started.boot(service.settings() + "version/updatePolicy = force\n"
				+ "version/updateTasks = [www,local://www,false,true,1000,50,3145728,5242880]\n");
		AlertDialog offer = Started.press(null, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("重试", offer.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertTrue(shadowOf(offer).getMessage().toString().contains("检验失败"));
		assertRebooted(activity);
		// The failed check leaves the local version file unwritten, so the next boot still sees an
		// update.
		assertFalse(file("local://version/version.ini").exists());
	}

	@Test
	public void aSecondCheckAfterAnUpdateUpdatesAgain() throws Exception {
		service = new FileService();
		service.put(VERSION, "1");
		service.put("www/index.html", "<html>new</html>");
		Started.write("local://www/old.txt", "old");
		Started.start(service.settings());
		assertFalse(file("local://www/old.txt").exists());

		service.put(VERSION, "2");
		service.put("www/next.txt", "next");
		service.put(APK, "new apk");
		Renovator renovator = Renovator.getInstance();
		// After the first update, a newer service version makes check answer code 10.
		// checkAndUpdate then applies it with code 0 and fetches next.txt.
		assertEquals(10, renovator.check(null, null, new NullProgressMonitor()).getCode());
		assertEquals(0, renovator.checkAndUpdate(null, null, new NullProgressMonitor()).getCode());
		assertEquals("next", read("local://www/next.txt"));
		// The APK check runs twice, and the second still counts the one new APK, so a check on its
		// own does not download it.
		renovator.check(null, renovator.getApkUpdateTaskNames(), new NullProgressMonitor());
		UpdateStatus apk = renovator.check(null, renovator.getApkUpdateTaskNames(), new NullProgressMonitor());
		assertEquals(1, apk.getData("needDownloadCount"));
	}

	/**
	 * Waits until the activity is finishing and has queued a next activity, then checks that the
	 * queued activity relaunches MainActivity.
	 */
	private static void assertRebooted(final MainActivity activity) throws Exception {
		Started.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing() && shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		Intent launch = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
	}

	/** The downloaded APK as the package manager reads it: an archive of this version code. */
	private static File archive(int versionCode) {
		// The shadowed package manager reports this info for the APK's path, as if it had read an
		// archive of that version code.
		File apk = file("localExtCache://" + APK);
		PackageInfo info = new PackageInfo();
		info.packageName = "fox.app";
		info.versionCode = versionCode;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), info);
		return apk;
	}

	private static File file(String path) {
		return FileAccessor.getInstance().getFile(path);
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(file(path).toPath()), "UTF-8");
	}
}
