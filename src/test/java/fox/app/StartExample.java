/*
 * Starts MainActivity in Robolectric and prints what it showed: each splash text, the start page's
 * URL and the names of the JavaScript interfaces ProxyLoader holds. It only reports and never
 * fails on what it sees.
 */
package fox.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import fox.core.proxy.ProxyLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, and prints what it shows. It asserts nothing, so the
 * test run leaves it out: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		// Made before the activity so it catches the splash from the start.
		Started.Splash splash = new Started.Splash();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idles the main looper until the workbench fragment appears or 20 seconds pass. Unlike
		// Started.waitFor it does not fail on time-out, so the printout shows how far the start
		// got.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
				&& activity.getFragmentManager().findFragmentById(R.id.workbench) == null;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		for (String text : splash.texts) {
			System.out.println("splash: " + text);
		}
		System.out.println("start page: " + Started.page().getLastLoadedUrl());
		for (String name : ProxyLoader.getInstance().getAll().keySet()) {
			System.out.println("JS interface: " + name);
		}
	}
}
