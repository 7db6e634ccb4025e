/*
 * Checks the whole start through Started. After a normal boot, the workbench shows the page with
 * its proxies, and back steps through page history. A boot held by a slow update service keeps the
 * back key from ending the app.
 */
package fox.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import fox.app.view.BrowserView;
import fox.core.Platform;
import fox.core.proxy.security.CipherProxy;
import fox.core.version.FileService;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void bootShowsTheStartPageWithEveryProxyAndBackGoesBack() throws Exception {
		MainActivity activity = Started.start(null);

		assertTrue(activity.getFragmentManager().findFragmentById(R.id.workbench) instanceof BrowserView);
		String start = Started.page().getLastLoadedUrl();
		// The start page must be a local file that exists on disk, not only a URL.
		assertTrue(start, start.endsWith("/www/index.html"));
		assertTrue(new File(start.substring("file://".length())).isFile());
		for (String name : new String[] { "FileProxy", "CipherProxy", "SecurityProxy", "SessionProxy" }) {
			assertNotNull(name, Started.page().getJavascriptInterface(name));
		}

		CipherProxy cipher = (CipherProxy) Started.page().getJavascriptInterface("CipherProxy");
		// A 16-character key with empty data still answers code 0, with empty data, through the
		// page's callback.
		cipher.encrypt("AES/ECB/NoPadding", "0123456789abcdef", "", "app.done");
		assertEquals("app.done(0,\"\",\"\")", Started.js("app.done"));

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With no page history, back is not handled and onKeyDown returns false. After two entries
		// it goes back one, to the start page.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		Started.page().pushEntryToHistory(start);
		Started.page().pushEntryToHistory("file:///second.html");
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(start, Started.webView().copyBackForwardList().getCurrentItem().getUrl());
	}

	@Test
	public void backWhileTheBootWaitsOnTheUpdateServiceIsHeldByTheStartScreen() throws Exception {
		// The latch held keeps the service waiting until the test counts it down, so the boot
		// stays on its start screen meanwhile.
		FileService slow = new FileService();
		slow.held = new CountDownLatch(1);
		MainActivity activity = Started.boot(slow.settings());
		shadowOf(Looper.getMainLooper()).idle();
		// Both key events are consumed and the activity keeps running.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());

		slow.held.countDown();
		Started.waitFor(() -> Platform.getInstance().getWebView() != null);
		// Once the boot has reached its page, the service is stopped and the activity is still not
		// finishing.
		slow.stop();
		assertFalse(activity.isFinishing());
	}
}
