/*
 * Shows a non-cancelable dialog on the platform's main activity through its UI executor. show()
 * builds the dialog inside a Runnable. Off the UI thread it posts that Runnable and blocks on a
 * latch until a button's listener stores its value and counts down. The one-element result array
 * carries the value from the listener back to the waiting thread.
 */
package fox.core.util;

import android.app.Activity;
import android.content.DialogInterface;

import fox.core.Platform;
import fox.core.UIEventExecutor;

import java.util.concurrent.CountDownLatch;

/**
 * A message with up to three buttons (positive, negative, neutral in the order given), shown on
 * the UI thread. Called from another thread it waits for the press and returns the value paired
 * with the pressed button; called on the UI thread it returns -1 at once.
 */
public class AlertDialog {
	/**
	 * Maps button index to dialog slot; buttons past the third are ignored.
	 */
	private static final int[] WHICH = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
			DialogInterface.BUTTON_NEUTRAL };

	public static int show(final String title, final String message, final String[] buttons, final int[] values) {
		// Stays -1 until a button is pressed.
		final int[] result = { -1 };
		final CountDownLatch pressed = new CountDownLatch(1);
		final Activity activity = Platform.getInstance().getMainActivity();
		UIEventExecutor executor = Platform.getInstance().getUIEventExecutor();
		Runnable showing = new Runnable() {
			public void run() {
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity).setTitle(title)
						.setMessage(message).setCancelable(false);
				android.app.AlertDialog dialog = builder.create();
				// values needs an entry for each button used; e.g. buttons {"OK","Cancel"} with
				// values {1,0} make OK return 1 and Cancel return 0.
				for (int i = 0; i < buttons.length && i < WHICH.length; i++) {
					final int value = values[i];
					dialog.setButton(WHICH[i], buttons[i], new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							result[0] = value;
							pressed.countDown();
						}
					});
				}
				dialog.show();
			}
		};
		if (executor.isUIThread()) {
			showing.run();
			return result[0];
		}
		executor.run(showing);
		try {
			pressed.await();
		} catch (InterruptedException e) {
			// The interrupt flag is restored, and the result is -1 unless a button was already
			// pressed.
			Thread.currentThread().interrupt();
		}
		return result[0];
	}
}
