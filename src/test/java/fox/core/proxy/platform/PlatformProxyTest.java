/*
 * Tests the PlatformProxy object that the started page exposes to JavaScript under that name. Each
 * test starts the app through Started, looks the proxy up on the page and calls its methods as a
 * script would. It then checks the effect on Robolectric's shadows of the vibrator, media player
 * and activity, or on files read back through FileAccessor. The proxy must be fetched after
 * Started.start, because proxy() reads it from the page that start shows.
 */
package fox.core.proxy.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Vibrator;

import fox.app.MainActivity;
import fox.app.Started;
import fox.core.resource.FileAccessor;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlatformProxyTest {
	/**
	 * Looks the proxy up by its JavaScript interface name on the current page, so it only works
	 * once a test has started the app.
	 */
	private static PlatformProxy proxy() {
		return (PlatformProxy) Started.page().getJavascriptInterface("PlatformProxy");
	}

	@Test
	public void platformAnswersThePage() throws Exception {
		MainActivity activity = Started.start(null);
		PlatformProxy platform = proxy();

		assertEquals("1.0.8", platform.getAppVersion());
		assertEquals(0, platform.checkMdm());

		platform.vibrator();
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// The pattern alternates off and on durations in milliseconds: 100 off, 400 on, 100 off,
		// 400 on. A repeat of -1 means the pattern plays once and does not loop.
		assertTrue(Arrays.equals(new long[] { 100, 400, 100, 400 }, shadowOf(vibrator).getPattern()));
		assertEquals(-1, shadowOf(vibrator).getRepeat());

		platform.setOrientionLandscape();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, platform.getOriention());
		// Moves the Robolectric configuration to landscape, the orientation just requested, so the
		// portrait request that follows starts from it.
		RuntimeEnvironment.setQualifiers("+land");
		platform.setOrientionPortrait();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, platform.getOriention());

		platform.stop();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void playRingPlaysTheRingAsset() throws Exception {
		// A one-element array lets the anonymous listener hand the created shadow back out, since
		// a captured local must be effectively final.
		final ShadowMediaPlayer[] played = new ShadowMediaPlayer[1];
		// Every data source reports a 600 ms duration and no preparation delay, so the shadow
		// player knows the media of the ring asset and can reach the started state.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(600, 0);
			}
		});
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				played[0] = shadow;
			}
		});
		Started.start(null);
		proxy().playRing();
		// The create listener overwrites the slot on every creation, so this checks the state of
		// the last MediaPlayer made during the test.
		assertEquals(ShadowMediaPlayer.State.STARTED, played[0].getState());
	}

	@Test
	public void checkMdmAnswersNotInstalledWhenAsked() throws Exception {
		// With this setting turned on, checkMdm answers 1. Without it, as in the first test, it
		// answers 0.
		Started.start("startup/checkMdm = true\n");
		assertEquals(1, proxy().checkMdm());
	}

	@Test
	public void stringsEncryptAndDecryptThroughFiles() throws Exception {
		Started.start(null);
		PlatformProxy platform = proxy();
		// Mixes ASCII with CJK characters, so the round trip also covers multi-byte UTF-8.
		String text = "hello 你好";
		String secret = platform.encryptString(text);
		assertNotEquals(text, secret);
		assertEquals(text, platform.decryptString(secret));

		assertTrue(platform.encryptStringToFile("local://secret.txt", text));
		// Reads the raw stored text around the proxy to show that the file holds the encrypted
		// form and not the plain text.
		String stored = FileAccessor.getInstance().getContentAsString("local://secret.txt", "utf-8");
		assertNotEquals(text, stored);
		assertEquals(text, platform.decryptStringToFile("local://secret.txt"));

		// A missing file and a string that was never encrypted both come back as null rather than
		// throwing.
		assertNull(platform.decryptStringToFile("local://missing.txt"));
		assertNull(platform.decryptString("not encrypted"));
	}
}
