/*
 * Exposes timers to page script: setTimer wraps a script callback name in an ICallback that runs
 * that script through the web view bridge with code, message and data, starts the shared
 * TimerRegister on first use, and returns the id that clearTimer takes.
 */
package fox.core.ext.timer;

import fox.core.ICallback;
import fox.core.Platform;
import fox.core.proxy.IProxy;

import org.xwalk.core.JavascriptInterface;

public class TimerProxy implements IProxy {

    @JavascriptInterface
    public long setTimer(final String callback, long interval) {
        ICallback fn = new ICallback() {
            @Override
            public void run(int code, String message, Object data) {

                Platform platform = Platform.getInstance();
                platform.getWebViewBridge().executeJs(callback, new Object[] {code, message, data });
            }
        };

        TimerRegister timerRegister = TimerRegister.getInstance();
        // Locking on the register makes the check and the start one step, so concurrent first
        // calls schedule the job once.
        synchronized ( timerRegister ) {
            if( ! timerRegister.isStarted() ) {
                timerRegister.start();
            }
        }

        return TimerRegister.getInstance().setTimer(fn, interval);
    }

    @JavascriptInterface
    public void clearTimer(long id) {
        TimerRegister.getInstance().clearTimer(id);
    }

    @JavascriptInterface
    public void clearAll() {
        TimerRegister.getInstance().clearAll();
    }
}
