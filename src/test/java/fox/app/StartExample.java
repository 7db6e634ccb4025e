package fox.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fox.core.proxy.ProxyLoader;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, and prints what it shows. It asserts nothing, so the
 * test run leaves it out: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	private final List<String> splash = new ArrayList<String>();

	@Test
	public void start() throws Exception {
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Watcher());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
				&& activity.getFragmentManager().findFragmentById(R.id.workbench) == null;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		for (String text : splash) {
			System.out.println("splash: " + text);
		}
		System.out.println("start page: " + Started.page().getLastLoadedUrl());
		for (String name : ProxyLoader.getInstance().getAll().keySet()) {
			System.out.println("JS interface: " + name);
		}
	}

	/**
	 * Records each text the splash shows, from the moment MainActivity has put it up.
	 */
	private class Watcher implements Application.ActivityLifecycleCallbacks, TextWatcher {
		public void onActivityPostCreated(Activity activity, Bundle state) {
			ViewGroup content = activity.findViewById(android.R.id.content);
			ViewGroup view = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
			for (int i = 0; i < view.getChildCount(); i++) {
				View child = view.getChildAt(i);
				if (child instanceof TextView) {
					((TextView) child).addTextChangedListener(this);
				}
			}
		}

		public void afterTextChanged(Editable text) {
		}

		public void onTextChanged(CharSequence text, int start, int before, int count) {
			if (splash.isEmpty() || !splash.get(splash.size() - 1).equals(text.toString())) {
				splash.add(text.toString());
			}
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
