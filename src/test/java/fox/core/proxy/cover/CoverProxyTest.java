/*
 * Checks that the page's cover is counted: opens and closes pair up on one loading dialog, which
 * takes the back key while shown.
 */
package fox.core.proxy.cover;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;

import fox.app.Started;
import fox.core.loading.LoadingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CoverProxyTest {
	@Test
	public void coverIsCountedAndSwallowsBack() throws Exception {
		Started.start(null);
		CoverProxy cover = (CoverProxy) Started.page().getJavascriptInterface("CoverProxy");

		// Closing with nothing open shows no dialog.
		cover.close();
		assertNull(ShadowDialog.getLatestDialog());

		cover.open();
		cover.open();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof LoadingDialog);
		assertTrue(dialog.isShowing());
		// onKeyDown returning true means the back key is consumed.
		assertTrue(dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

		// Two opens need two closes, so the first close leaves the dialog showing.
		cover.close();
		assertTrue(dialog.isShowing());
		cover.close();
		assertFalse(dialog.isShowing());
	}
}
