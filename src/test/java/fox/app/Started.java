package fox.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import fox.core.Platform;
import fox.core.preference.ConfigPreference;
import fox.core.resource.FileAccessor;
import fox.core.version.Renovator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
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
		ConfigPreference.reset();
		Renovator.reset();
		Platform.getInstance().setWebView(null);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		Platform.getInstance().setMainActivity(controller.get());
		if (customSettings != null) {
			write("local://config/custom.conf", customSettings);
		}
		final MainActivity activity = controller.setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Platform.getInstance().getWebView() != null
						&& activity.getFragmentManager().findFragmentById(R.id.workbench) != null;
			}
		});
		return activity;
	}

	public static void write(String path, String text) throws Exception {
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
		while (!Boolean.TRUE.equals(condition.call())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting on the main looper");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	public static WebView webView() {
		return (WebView) ((ViewGroup) Platform.getInstance().getWebView()).getChildAt(0);
	}

	public static ShadowWebView page() {
		return shadowOf(webView());
	}

	/**
	 * Waits until the page has evaluated a script that starts with this text, and returns it.
	 */
	public static String js(final String prefix) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String js = page().getLastEvaluatedJavascript();
				return js != null && js.startsWith(prefix);
			}
		});
		return page().getLastEvaluatedJavascript();
	}
}
