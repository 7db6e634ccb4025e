/*
 * Declares two callbacks, one for granted and one for declined permissions, each given the
 * permission names.
 */
package fox.core.util.permission;

public interface PermissionCallback {
	public void onPermissionGranted(String[] permissions);

	public void onPermissionDeclined(String[] permissions);
}
