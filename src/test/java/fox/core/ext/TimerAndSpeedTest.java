/*
 * Tests the timer register that the job service drives and the speed checker that polls a URL and
 * reports to monitors. Timer callbacks arrive asynchronously, so the tests sleep before asserting.
 * Both classes are shared singletons, and SpeedChecker reads its settings when built, so stop()
 * turns the checker off and zeroes the register's last trigger time to keep one test's state out
 * of the next.
 */
package fox.core.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import fox.app.MainActivity;
import fox.app.Started;
import fox.core.ICallback;
import fox.core.ext.speedtest.SpeedChecker;
import fox.core.ext.speedtest.SpeechTestProxy;
import fox.core.ext.timer.TimeJobService;
import fox.core.ext.timer.TimerProxy;
import fox.core.ext.timer.TimerRegister;
import fox.core.preference.ConfigPreference;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TimerAndSpeedTest {
	private HttpServer server;

	@After
	public void stop() throws Exception {
		// later starts run the checker again at boot: the one left behind is off
		ConfigPreference.getInstance().putBoolean("speedtest", "enabled", false);
		newChecker("");
		TimerRegister.getInstance().clearAll();
		// the next test's first check finds every timer due, as the app's first does
		Field last = TimerRegister.class.getDeclaredField("lastTriggerTime");
		last.setAccessible(true);
		last.set(TimerRegister.getInstance(), 0L);
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * A timer fired with code 0, an empty message and an empty object is recorded as "due(0,,{})".
	 */
	private static ICallback record(final List<String> calls, final String name) {
		return new ICallback() {
			public void run(int code, String message, Object data) {
				calls.add(name + "(" + code + "," + message + "," + data + ")");
			}
		};
	}

	@Test
	public void aTimerRunsWhenTheJobServiceRuns() throws Exception {
		MainActivity activity = Started.start("timer/checkInterval = 60000\n");
		TimerProxy timers = (TimerProxy) Started.page().getJavascriptInterface("TimerProxy");
		timers.setTimer("tick", 1000);

		// Starting with checkInterval 60000 schedules TimeJobService under id 316 with that
		// minimum latency; the test reads the pending job instead of waiting for it.
		JobInfo job = ((JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(316);
		assertEquals(TimeJobService.class.getName(), job.getService().getClassName());
		assertEquals(60000, job.getMinLatencyMillis());
		TimeJobService service = Robolectric.setupService(TimeJobService.class);
		// Runs the job body by hand: the 1000 ms timer fires into the page as tick, and the
		// service asks to be rescheduled.
		assertTrue(service.onStartJob(null));
		assertEquals("tick(0,\"\",\"{}\")", Started.js("tick"));
		assertTrue(shadowOf(service).getIsRescheduleNeeded());
	}

	@Test
	public void onlyDueTimersRunAndClearedOnesNever() throws Exception {
		TimerRegister register = TimerRegister.getInstance();
		List<String> calls = new CopyOnWriteArrayList<String>();
		// The first trigger sets the reference time that later triggers measure from.
		register.trigger();
		long due = register.setTimer(record(calls, "due"), 0);
		register.setTimer(record(calls, "later"), 3600000);
		// An interval of 0 is due at once and one hour is not, so only "due" runs.
		register.trigger();
		Thread.sleep(300);
		assertEquals("[due(0,,{})]", calls.toString());

		register.clearTimer(due);
		register.setTimer(record(calls, "cleared"), 0);
		register.clearAll();
		register.trigger();
		Thread.sleep(300);
		assertEquals(1, calls.size());
	}

	@Test
	public void aTimerLongerThanTheCheckGapRunsOnceTheGapsAddUpToIt() throws Exception {
		TimerRegister register = TimerRegister.getInstance();
		List<String> calls = new CopyOnWriteArrayList<String>();
		register.trigger();
		// With a 1000 ms timer, the first 600 ms gap is too short. After the second gap the total
		// is 1200, which is at least 1000, so the timer runs once. Gaps therefore add up between
		// checks rather than resetting.
		register.setTimer(record(calls, "slow"), 1000);
		Thread.sleep(600);
		register.trigger();
		Thread.sleep(600);
		register.trigger();
		Thread.sleep(300);
		assertEquals("[slow(0,,{})]", calls.toString());
	}

	@Test
	public void timersSetAndClearedWhileTheJobChecksDoNotBreakTheCheck() throws Exception {
		final TimerRegister register = TimerRegister.getInstance();
		final ICallback never = record(new CopyOnWriteArrayList<String>(), "never");
		// A thousand timers that never come due make each trigger walk a long list while the other
		// thread changes it.
		for (int i = 0; i < 1000; i++) {
			register.setTimer(never, Long.MAX_VALUE);
		}
		final AtomicBoolean checking = new AtomicBoolean(true);
		// The test passes as long as none of the 2000 triggers throws while this thread keeps
		// setting and clearing timers.
		Thread page = new Thread() {
			public void run() {
				while (checking.get()) {
					register.clearTimer(register.setTimer(never, Long.MAX_VALUE));
				}
			}
		};
		page.start();
		try {
			for (int i = 0; i < 2000; i++) {
				register.trigger();
			}
		} finally {
			// The loop is ended and joined even if a trigger throws, so the thread never outlives
			// the test.
			checking.set(false);
			page.join();
		}
	}

	/**
	 * The path /ok answers 200 with no body and every other path answers 500; the server is kept
	 * in the field so stop() can shut it.
	 */
	private String serve() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 500, -1);
				exchange.close();
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * SpeedChecker reads its settings once, when made: a new one is made from the settings now.
	 */
	private static SpeedChecker newChecker(String url) throws Exception {
		SpeedChecker.getInstance().stop();
		ConfigPreference.getInstance().putString("speedtest", "url", url);
		return Started.fresh(SpeedChecker.class);
	}

	@Test
	public void monitorsGetTheTimeOfEachCheckUntilTheAppUnloads() throws Exception {
		String address = serve();
		Started.start("speedtest/enabled = true\nspeedtest/interval = 100\n");
		SpeedChecker checker = newChecker(address + "/ok");
		SpeechTestProxy speed = (SpeechTestProxy) Started.page().getJavascriptInterface("SpeechTestProxy");
		speed.setMonitor("speed");
		assertTrue(Started.js("speed").startsWith("speed(0,\"\",\"{\\\"wasteTime\\\":"));

		checker.stop();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Started.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return SpeedChecker.getInstance().isAlive();
			}
		});
		// Destroying the activity must leave the checker stopped.
		controller.destroy();
		assertFalse(checker.isAlive());
	}

	@Test
	public void failedChecksAnswerCodeTwoAndClearedMonitorsHearNothing() throws Exception {
		String address = serve();
		Started.start("speedtest/enabled = true\nspeedtest/interval = 100\n");
		final List<String> calls = new CopyOnWriteArrayList<String>();
		// /missing answers 500, so the monitor gets code 2 with 500 as its message. The monitor
		// removed by the id that add returned hears nothing.
		SpeedChecker checker = newChecker(address + "/missing");
		checker.add(record(calls, "status"));
		String cleared = checker.add(record(calls, "cleared"));
		checker.remove(cleared);
		checker.run();
		Started.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !calls.isEmpty();
			}
		});
		assertTrue(calls.get(0), calls.get(0).startsWith("status(2,500,{\"wasteTime\":"));
		assertFalse(calls.toString().contains("cleared"));

		// Binding and closing a socket yields a local port with nothing listening, so the
		// connection is refused and the report still carries code 2.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		checker = newChecker("http://127.0.0.1:" + closed.getLocalPort() + "/");
		// The stopped loop may still end a check it had begun: its report goes to the old list.
		final List<String> refused = new CopyOnWriteArrayList<String>();
		checker.add(record(refused, "refused"));
		checker.run();
		Started.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !refused.isEmpty();
			}
		});
		assertTrue(refused.get(0), refused.get(0).startsWith("refused(2,"));
	}
}
