package fox.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import fox.app.view.BrowserView;
import fox.core.proxy.security.CipherProxy;

import java.io.File;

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
		assertTrue(start, start.endsWith("/www/index.html"));
		assertTrue(new File(start.substring("file://".length())).isFile());
		for (String name : new String[] { "FileProxy", "CipherProxy", "SecurityProxy", "SessionProxy" }) {
			assertNotNull(name, Started.page().getJavascriptInterface(name));
		}

		CipherProxy cipher = (CipherProxy) Started.page().getJavascriptInterface("CipherProxy");
		cipher.encrypt("AES/ECB/NoPadding", "0123456789abcdef", "", "app.done");
		assertEquals("app.done(0,\"\",\"\")", Started.js("app.done"));

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		Started.page().pushEntryToHistory(start);
		Started.page().pushEntryToHistory("file:///second.html");
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(start, Started.webView().copyBackForwardList().getCurrentItem().getUrl());
	}
}
