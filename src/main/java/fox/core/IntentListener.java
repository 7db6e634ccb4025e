/*
 * One method, taking the same arguments as an activity's onActivityResult.
 */
package fox.core;

import android.content.Intent;

/**
 * Receives the result of an intent started through the IntentInvoker.
 */
public interface IntentListener {
	public void handleResult(int requestCode, int resultCode, Intent data);
}
