/*
 * Runs a proxy method under a new callback name and returns the argument text the page evaluated
 * for it; reply builds the expected text to compare against.
 */
package fox.core.proxy;

import fox.app.Started;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Calls a proxy method as the page would, under a fresh callback name, and reads what the page got.
 */
public class Calls {
	private static int count;

	/**
	 * The arguments of the callback the page evaluated, as script text: code,"message",data.
	 */
	public static String call(Consumer<String> call) throws Exception {
		// The counter is shared by all tests, so names run cb1, cb2 and so on, and a reply never
		// matches an earlier call's callback.
		String callback = "cb" + (++count);
		call.accept(callback);
		return Started.args(callback);
	}

	public static String reply(int code, String message, String data) {
		return code + "," + JSONObject.quote(message) + "," + JSONObject.quote(data);
	}
}
