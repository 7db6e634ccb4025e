/*
 * Contract for launching intents, optionally awaiting a result through a listener, and for
 * requesting runtime permissions.
 */
package fox.core;

import android.content.Intent;

public interface IntentInvoker {
	public int getRequestCode();
	public void invoke(Intent intent);
	public void invoke(int requestCode, Intent intent, IntentListener listener);
	public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener);
}
