/*
 * Declares an Activity subclass with no members of its own, so it behaves as a plain Activity.
 */
package device.ext.ys;

import android.app.Activity;

public class SearchDeviceActivity extends Activity  {
}
