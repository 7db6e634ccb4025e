/*
 * Test helpers that start MainActivity under Robolectric and wait on the main looper for what the
 * boot and proxies post there. boot resets the shared config, renovator and web view state and
 * creates the activity, and start also waits until the page and workbench are up. js and args find
 * the callback scripts a proxy evaluated on the page. press and waitFinishing follow dialogs and
 * the end of the activity, and Splash records the splash texts. Every wait polls with a 20-second
 * limit.
 */
package fox.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;
import android.view.ViewGroup;
import android.webkit.WebView;

import fox.core.Platform;
import fox.core.preference.ConfigPreference;
import fox.core.resource.FileAccessor;
import fox.core.version.Renovator;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as its host does and waits on the main looper, for the tests of every job.
 */
public class Started {
	/**
	 * Starts MainActivity with these custom settings (mark/key = value lines, or null) and waits
	 * until the page is up.
	 */
	public static MainActivity start(String customSettings) throws Exception {
		// The wait needs both the platform's web view and the workbench fragment. boot cleared the
		// web view, so one left by an earlier test cannot satisfy it.
		final MainActivity activity = boot(customSettings);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Platform.getInstance().getWebView() != null
						&& activity.getFragmentManager().findFragmentById(R.id.workbench) != null;
			}
		});
		return activity;
	}

	/**
	 * Starts MainActivity with these custom settings, without waiting for the page.
	 */
	public static MainActivity boot(String customSettings) throws Exception {
		// Shared static state is reset so each test boots as a fresh program does.
		ConfigPreference.reset();
		Renovator.reset();
		Platform.getInstance().setWebView(null);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		// The activity is handed to Platform before setup runs onCreate, so the boot can find it
		// from the start.
		Platform.getInstance().setMainActivity(controller.get());
		// The settings file is written before setup, since the boot reads it then; with null, any
		// file already there stays.
		if (customSettings != null) {
			write("local://config/custom.conf", customSettings);
		}
		return controller.setup().get();
	}

	public static void write(String path, String text) throws Exception {
		// FileAccessor resolves the path. Missing parent directories are made, and an existing
		// file is overwritten.
		File file = FileAccessor.getInstance().getFile(path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	/**
	 * Idles the main looper until the condition holds; fails after 20 seconds.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// A null result counts as false. The time-out is checked only after a false result. Each
		// round idles the main looper and then sleeps 10 ms, so other threads can post to it.
		while (!Boolean.TRUE.equals(condition.call())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting on the main looper");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Waits for a showing alert dialog other than the previous one, presses one of its buttons and returns it. */
	public static AlertDialog press(final AlertDialog previous, int which) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
				// Comparing with previous keeps an already pressed dialog from matching again.
				// Pass the returned dialog as previous to wait for the next one.
				return latest != null && latest != previous && latest.isShowing();
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		return dialog;
	}

	/** Waits until the activity is finishing. */
	public static void waitFinishing(final Activity activity) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}

	/** A new instance of this singleton class, built through its private no-arg constructor. */
	public static <T> T construct(Class<T> type) throws Exception {
		// Needs a no-arg constructor; setAccessible lets a private one be called.
		Constructor<T> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	/** Puts this instance into the static field instance of the singleton class. */
	public static <T> void singleton(Class<T> type, T instance) throws Exception {
		Field field = type.getDeclaredField("instance");
		field.setAccessible(true);
		field.set(null, instance);
	}

	/** Puts a fresh instance of this singleton class into its static field instance and returns it. */
	public static <T> T fresh(Class<T> type) throws Exception {
		T instance = construct(type);
		singleton(type, instance);
		return instance;
	}

	public static WebView webView() {
		// Platform keeps a container view, and the WebView is its first child.
		return (WebView) ((ViewGroup) Platform.getInstance().getWebView()).getChildAt(0);
	}

	public static ShadowWebView page() {
		return shadowOf(webView());
	}

	/**
	 * Waits until the page has evaluated a script that starts with this text, and returns it. The
	 * main looper runs one task at a time, so that no script of another thread hides it.
	 */
	public static String js(final String prefix) throws Exception {
		// The last script is checked before each single task runs, so a later script cannot
		// replace the one sought before it is seen. When the looper is idle, the loop sleeps 5 ms
		// so work on other threads can post more. A prefix such as app.conn(0, matches only a
		// success.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (long end = System.currentTimeMillis() + 20000;;) {
			String js = page().getLastEvaluatedJavascript();
			if (js != null && js.startsWith(prefix)) {
				return js;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the page got no " + prefix + ", last: " + js);
			}
			if (looper.isIdle()) {
				Thread.sleep(5);
			} else {
				looper.runOneTask();
			}
		}
	}

	/**
	 * Waits until the page has called this callback and returns the text of its arguments, as the
	 * script has them: code,"message",data.
	 */
	public static String args(String callback) throws Exception {
		// For the script app.done(0,"","") and callback app.done, the text starts after the 9
		// characters of app.done( and stops before the last bracket, giving 0,"","".
		String js = js(callback + "(");
		return js.substring(callback.length() + 1, js.length() - 1);
	}

	/**
	 * From the moment MainActivity has put up its splash: the splash's status text view and each
	 * text it shows.
	 */
	public static class Splash implements Application.ActivityLifecycleCallbacks, TextWatcher {
		/**
		 * Set when an activity is created after this Splash was made.
		 */
		public TextView view;
		public final List<String> texts = new ArrayList<String>();

		public Splash() {
			// Registers for every activity of the application, so it must be made before the
			// activity it should watch is built.
			RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(this);
		}

		public void onActivityPostCreated(Activity activity, Bundle state) {
			ViewGroup content = activity.findViewById(android.R.id.content);
			// The splash is taken to be the last child of the content view, and its status text
			// the first child of that.
			view = (TextView) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
			view.addTextChangedListener(this);
		}

		public void onTextChanged(CharSequence text, int start, int before, int count) {
			// A text equal to the last one recorded is not added again, so each change is held
			// once.
			if (texts.isEmpty() || !texts.get(texts.size() - 1).equals(text.toString())) {
				texts.add(text.toString());
			}
		}

		public void afterTextChanged(Editable text) {
		}

		public void beforeTextChanged(CharSequence text, int start, int count, int after) {
		}

		public void onActivityCreated(Activity activity, Bundle state) {
		}

		public void onActivityStarted(Activity activity) {
		}

		public void onActivityResumed(Activity activity) {
		}

		public void onActivityPaused(Activity activity) {
		}

		public void onActivityStopped(Activity activity) {
		}

		public void onActivitySaveInstanceState(Activity activity, Bundle state) {
		}

		public void onActivityDestroyed(Activity activity) {
		}
	}
}
