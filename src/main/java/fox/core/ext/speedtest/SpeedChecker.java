/*
 * Runs a periodic HTTP reachability check and passes each result to listeners. The private
 * constructor reads the speedtest settings once, when the class loads, and builds one SpeedPing.
 * run() starts a loop thread that calls check(); check() times SpeedPing.ping() and hands the
 * outcome to notifyMonitorHandlers(), which delivers it on a further thread. Listeners live in a
 * synchronized map under the ids add() returns. stop() only clears the alive flag, so the loop
 * ends after its current sleep.
 */
package fox.core.ext.speedtest;

import fox.core.ICallback;
import fox.core.preference.ConfigPreference;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide singleton. When enabled in the "speedtest" config, it pings the configured URL in a
 * background loop and reports each result to the registered callbacks.
 */
public class SpeedChecker {

    private Logger                    logger          = LoggerFactory.getLogger(SpeedChecker.class);

    /**
     * Created eagerly when the class loads, so the config is read at that moment; the settings are
     * never read again.
     */
    private static SpeedChecker       instance        = new SpeedChecker();

    /**
     * Source of listener ids; being atomic, concurrent add() calls never get the same id.
     */
    private AtomicLong                seed            = new AtomicLong(0);

    /**
     * The current loop thread; it is volatile because each loop compares itself against it to
     * learn whether a later run() replaced it.
     */
    private volatile Thread           thread;

    /**
     * Listener registry keyed by id; notifyMonitorHandlers also locks it while copying, because
     * iterating a synchronized map needs its lock.
     */
    private Map<String, ICallback> monitorHandlers = Collections.synchronizedMap(new HashMap<String, ICallback>());

    private boolean                   enabled         = false;

    private long                      interval;

    private SpeedPing                 ping;

    /**
     * Written under the object's lock by run() and stop(), but read without that lock by the loop
     * thread, hence volatile.
     */
    private volatile boolean          alive;

    private SpeedChecker() {
        ConfigPreference pref = ConfigPreference.getInstance();
        enabled = pref.getBoolean("speedtest", "enabled", false);
        // The empty default URL reaches SpeedPing unchanged, so every ping then throws and every
        // check is reported as a failure.
        String url = pref.getString("speedtest", "url", "");
        // The default interval is 180000 ms, three minutes between checks. The ping timeout is
        // fixed at 60 * 1000.
        interval = pref.getLong("speedtest", "interval", 180000L);
        ping = new SpeedPing(url, 60 * 1000);
        alive = false;
    }

    public static SpeedChecker getInstance() {
        return instance;
    }

    /**
     * Resolves a host name to its IP address, or null if it cannot be resolved.
     */
    public String parseHostGetIPAddress(String host) {
        // The UnknownHostException is only logged, so callers must check for null.
        String ipAddress = null;
        try {
            InetAddress address = InetAddress.getByName(host);
            ipAddress = address.getHostAddress();
        } catch (UnknownHostException e) {
            logger.error(e.getMessage(), e);
        }
        return ipAddress;
    }

    public String add(ICallback fn) {
        // Ids are increasing decimal strings starting at "1". They are never reused within the
        // process.
        String id = String.valueOf(seed.addAndGet(1));
        // A new callback is included from the next delivery snapshot on, whether it is added
        // before or after run().
        monitorHandlers.put(id, fn);
        return id;
    }

    public void remove(String id) {
        // Unknown ids are ignored; a delivery whose snapshot was already taken may still call the
        // removed callback once.
        monitorHandlers.remove(id);
    }

    public void clear() {
        monitorHandlers.clear();
    }

    /**
     * Builds the payload once and delivers it off the loop thread, so a slow callback never delays
     * the next check; callbacks are called one after another in no fixed order.
     */
    private void notifyMonitorHandlers(final boolean success, final long time, final String message) {
        try {
            JSONObject json = new JSONObject();
            json.put("wasteTime", time);
            final String jsonString = json.toString();
            // Callbacks run on a new thread over a snapshot, so adding or removing a callback
            // during delivery does not change this round. Every callback gets the same JSON, e.g.
            // {"wasteTime":120}. Success sends code 0; failure sends code 2 with the status or
            // exception message.
            final Map<String, ICallback> copyMap = new HashMap<String, ICallback>();
            synchronized (monitorHandlers) {
                copyMap.putAll(monitorHandlers);
            }
            Thread thread = new Thread() {
                @Override
                public void run() {
                    for ( String key : copyMap.keySet() ) {
                        ICallback fn = copyMap.get(key);
                        if ( success ) {
                            fn.run(ICallback.SUCCESS, "", jsonString);
                        } else {
                            fn.run(ICallback.ERROR, message, jsonString);
                        }
                    }
                }
            };
            thread.start();
        } catch (Exception ex) {
            // Only building the JSON or starting the thread can fail here; that round is then
            // logged and dropped.
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Measures one ping with the wall clock, so the figure covers connecting, reading the whole
     * body and disconnecting.
     */
    private void check() {
        long startTime = 0;
        long time;
        int resCode;
        try {
            startTime = System.currentTimeMillis();
            resCode = ping.ping();
            time = System.currentTimeMillis() - startTime;
            // Only 200 and 302 count as success. Any other status is a failure, reported with the
            // status as its message.
            if ( resCode == 200 || resCode == 302 ) {
                logger.info("ping success:" + resCode + "\u8017\u65f6:" + time + "ms");
                notifyMonitorHandlers(true, time, "");
            } else {
                logger.warn("ping error:" + resCode + "\u8017\u65f6:" + time + "ms");
                notifyMonitorHandlers(false, time, String.valueOf(resCode));
            }
        } catch (Exception e) {
            // startTime is the first statement in the try, so this elapsed time covers the failed
            // attempt.
            time = System.currentTimeMillis() - startTime;
            String message = e.getMessage();
            logger.error("ping exception:" + message + "\u8017\u65f6:" + time + "ms", e);
            // The message may be null for exceptions that carry none; callbacks receive it as it
            // is.
            notifyMonitorHandlers(false, time, e.getMessage());
        }
    }

    /**
     * Starts at most one loop thread. Does nothing when disabled in config or already alive.
     */
    public synchronized void run() {
        if ( !enabled ) {
            logger.info("speeck checker is not enabled");
            return;
        }

        // Tested under the lock, so two concurrent run() calls start only one loop.
        if ( alive )
            return;
        thread = new Thread() {
            @Override
            public void run() {
                // A loop whose thread a later run() has replaced ends too.
                while (alive && thread == this) {
                    // The first check runs at once; later checks begin one interval after the
                    // previous check ends, e.g. 180000 ms plus a 120 ms ping puts starts 180120 ms
                    // apart.
                    check();
                    try {
                        // Interruptions are ignored. The loop ends only once stop() has cleared
                        // alive or run() has started another loop, and that is seen after the
                        // current sleep.
                        Thread.sleep(interval);
                    } catch (Exception e) {
                    }
                }
            }
        };

        // Must be set before start(): the loop tests alive first and would exit at once if it were
        // still false.
        alive = true;
        thread.start();
    }

    public synchronized void stop() {
        // Does not interrupt the thread; a run() right after stop() starts a fresh loop, and the
        // old one exits on waking because thread no longer refers to it.
        alive = false;
    }

    public synchronized boolean isAlive() {
        return alive;
    }

}
