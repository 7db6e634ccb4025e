/*
 * One method, taking an activity's permission result arguments, with the arrays matched by index.
 */
package fox.core;

/**
 * Receives the answer to a permission request made through the IntentInvoker.
 */
public interface PermissionListener {
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
