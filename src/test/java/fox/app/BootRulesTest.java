/*
 * Checks how BootManager orders and starts boot modules, and how MainActivity reacts to a failed
 * boot, using plugin XML built in the test. plugin parses that XML with ExtensionRegistry's own
 * private parser and puts the registry into Platform. BootManager.load and MainActivity then find
 * these modules and no others, and restore takes the registry out after each test. Each module
 * records its simple class name in started when it starts, which gives the order.
 */
package fox.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import fox.core.Platform;
import fox.core.boot.BootManager;
import fox.core.boot.IBoot;
import fox.core.boot.IProgressMonitor;
import fox.core.boot.NullProgressMonitor;
import fox.core.boot.Status;
import fox.core.plugin.ExtensionRegistry;
import fox.core.plugin.IExtensionPoint;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the start rests on, with boot modules of the test's own plugin XML.
 */
@RunWith(RobolectricTestRunner.class)
public class BootRulesTest {
	/**
	 * Static, because BootManager makes the modules from their class names, not the test; restore
	 * clears it between tests.
	 */
	static final List<String> started = new ArrayList<String>();

	public static class A extends Module {
	}

	public static class B extends Module {
	}

	public static class C extends Module {
	}

	/**
	 * Every module starts with result code 0 and reports itself started, so only the order and
	 * number of starts differ between tests.
	 */
	public static class Module implements IBoot {
		public Status start(Context context, IProgressMonitor monitor) {
			started.add(getClass().getSimpleName());
			return new Status(0);
		}

		public Status stop(Context context, IProgressMonitor monitor) {
			return new Status(0);
		}

		public boolean isStarted() {
			return true;
		}
	}

	@After
	public void restore() throws Exception {
		registry(null);
		started.clear();
	}

	/**
	 * For example boot("c", C.class.getName(), "b", "a") gives <boot name="c"
	 * class="fox.app.BootRulesTest$C"><depend name="b"/><depend name="a"/></boot>.
	 */
	private static String boot(String name, String clazz, String... depends) {
		StringBuilder s = new StringBuilder("<boot name=\"" + name + "\" class=\"" + clazz + "\">");
		for (String depend : depends) {
			s.append("<depend name=\"" + depend + "\"/>");
		}
		return s.append("</boot>").toString();
	}

	/**
	 * Puts a registry of these boot elements into Platform, parsed as plugin XML is.
	 */
	private static void plugin(String... boots) throws Exception {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plugin><extension point=\"fox.boot\">");
		for (String boot : boots) {
			xml.append(boot);
		}
		xml.append("</extension></plugin>");
		// The private parserFile fills a fresh points map. Setting it as extensionPointMap
		// replaces whatever points the registry had, so only these boot elements are seen.
		ExtensionRegistry registry = new ExtensionRegistry(RuntimeEnvironment.getApplication());
		Map<String, IExtensionPoint> points = new HashMap<String, IExtensionPoint>();
		Method parse = ExtensionRegistry.class.getDeclaredMethod("parserFile", java.io.InputStream.class, String.class, Map.class);
		parse.setAccessible(true);
		parse.invoke(registry, new ByteArrayInputStream(xml.toString().getBytes("UTF-8")), "UTF-8", points);
		Field map = ExtensionRegistry.class.getDeclaredField("extensionPointMap");
		map.setAccessible(true);
		map.set(registry, points);
		registry(registry);
	}

	/**
	 * restore passes null, so Platform keeps no registry for the next test.
	 */
	private static void registry(ExtensionRegistry registry) throws Exception {
		Field field = Platform.class.getDeclaredField("extensionRegistry");
		field.setAccessible(true);
		field.set(Platform.getInstance(), registry);
	}

	/**
	 * One result code per status, in the order BootManager returned them.
	 */
	private static int[] codes(Status[] statuses) {
		int[] codes = new int[statuses.length];
		for (int i = 0; i < statuses.length; i++) {
			codes[i] = statuses[i].getResultCode();
		}
		return codes;
	}

	@Test
	public void modulesStartAfterTheirDependenciesEachOnce() throws Exception {
		// Declared as c, b, a, where c depends on b and a, and b depends on a. The modules start
		// A, B, C, and A starts once though two modules depend on it.
		plugin(boot("c", C.class.getName(), "b", "a"), boot("b", B.class.getName(), "a"), boot("a", A.class.getName()));
		Status[] status = BootManager.load(RuntimeEnvironment.getApplication(), new NullProgressMonitor());
		assertEquals("[A, B, C]", started.toString());
		assertArrayEquals(new int[] { 0, 0, 0 }, codes(status));
	}

	@Test
	public void aMissingOrCircularDependencyStopsBeforeAnyModuleStarts() throws Exception {
		// A dependency on x, which no boot element names, gives a single status with code 1. So
		// does the cycle a to b to c to a, and neither load starts any module.
		plugin(boot("a", A.class.getName(), "x"));
		assertArrayEquals(new int[] { 1 }, codes(BootManager.load(RuntimeEnvironment.getApplication(), new NullProgressMonitor())));
		plugin(boot("a", A.class.getName(), "b"), boot("b", B.class.getName(), "c"), boot("c", C.class.getName(), "a"));
		assertArrayEquals(new int[] { 1 }, codes(BootManager.load(RuntimeEnvironment.getApplication(), new NullProgressMonitor())));
		assertTrue(started.isEmpty());
	}

	@Test
	public void aModuleThatDoesNotLoadShowsADialogThenTheAppEnds() throws Exception {
		// broken names a class that does not exist and depends on a. A starts first; then the boot
		// shows a dialog naming the class, and pressing its positive button lets the activity
		// finish.
		plugin(boot("a", A.class.getName()), boot("broken", "fox.app.NoSuchModule", "a"));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog dialog = Started.press(null, DialogInterface.BUTTON_POSITIVE);
		assertTrue(shadowOf(dialog).getMessage().toString().contains("fox.app.NoSuchModule"));
		Started.waitFinishing(activity);
		assertEquals("[A]", started.toString());
	}

	@Test
	public void splashTextIsCutByGbkBytes() throws Exception {
		// An empty boot list, so the activity reaches its splash with nothing else to start.
		plugin();
		// The Splash must exist before the activity is built, since it finds the status view when
		// the activity is created.
		Started.Splash splash = new Started.Splash();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView status = splash.view;
		// 40 ASCII characters are 40 GBK bytes and show whole. The 24 Chinese characters below are
		// 48 GBK bytes. The text shown is 18 of them, 36 bytes, plus three dots, 39 bytes in all.
		activity.setBootStatus("abcdefghijklmnopqrstuvwxyz0123456789ABCD", 10);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("abcdefghijklmnopqrstuvwxyz0123456789ABCD", status.getText().toString());
		activity.setBootStatus("加载模块加载模块加载模块加载模块加载模块加载模块", 20);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("加载模块加载模块加载模块加载模块加载...", status.getText().toString());
	}
}
