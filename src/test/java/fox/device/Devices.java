/*
 * Static state ties the helpers together. start keeps the main activity, and call names callbacks
 * cb1, cb2 and so on. launched remembers the started intent that back answers, so launched must
 * come before back, and only one started activity is tracked at a time.
 */
package fox.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import fox.app.MainActivity;
import fox.app.Started;
import fox.core.proxy.device.DeviceProxy;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app and drives DeviceProxy and the activities it starts, as the page and the user do.
 */
public class Devices {
	static MainActivity main;
	static ShadowActivity.IntentForResult started;
	/**
	 * Not reset here, so callback names stay unique across starts within one run.
	 */
	static int seq;

	static MainActivity start(String settings, String... permissions) throws Exception {
		// Granted before the app starts, so its permission checks already see them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
		return main = Started.start(settings);
	}

	/** Calls DeviceProxy.call as the page does and returns the callback's name. */
	static String call(String type, String action, String param) {
		String callback = "cb" + (++seq);
		((DeviceProxy) Started.page().getJavascriptInterface("DeviceProxy")).call(type, action, param, callback);
		return callback;
	}

	/** The arguments the page's callback got: code, message, data. */
	static JSONArray answer(String callback) throws Exception {
		// Wrapping the argument text in brackets parses it as one array, such as [0,"","true"].
		return new JSONArray("[" + Started.args(callback) + "]");
	}

	/** Builds the activity that the main activity started for a result. */
	static <T extends Activity> T launched(Class<T> type) {
		started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	/** Hands the finished activity's result back to the main activity. */
	static void back(Activity activity) {
		assertEquals(true, activity.isFinishing());
		ShadowActivity shadow = shadowOf(activity);
		// The original request intent lets the main activity match this result to its request
		// code.
		shadowOf(main).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
	}
}
