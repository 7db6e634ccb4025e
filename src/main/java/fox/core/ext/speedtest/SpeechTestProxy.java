/*
 * Exposes the shared SpeedChecker to JavaScript: setMonitor registers a callback by function name
 * and returns its id, clearMonitor removes one by that id, and clearAll empties the checker.
 */
package fox.core.ext.speedtest;

import fox.core.ICallback;
import fox.core.Platform;
import fox.core.proxy.IProxy;

import org.xwalk.core.JavascriptInterface;

public class SpeechTestProxy implements IProxy {

    public SpeechTestProxy() {
    }

    @JavascriptInterface
    public String setMonitor(final String callback) {
        // Forwards each result to the named JavaScript function with code, message and data.
        ICallback fn = new ICallback() {
            @Override
            public void run(int code, String message, Object data) {
                Platform platform = Platform.getInstance();
                platform.getWebViewBridge().executeJs(callback, new Object[] { code, message, data });
            }
        };
        SpeedChecker checker = SpeedChecker.getInstance();
        String id = checker.add(fn);
        // Starts the checker if it is not running, so a monitor added before boot or after a stop
        // still gets results.
        if ( !checker.isAlive() ) {
            checker.run();
        }
        return id;
    }

    @JavascriptInterface
    public void clearMonitor(String id) {
        SpeedChecker checker = SpeedChecker.getInstance();
        checker.remove(id);
    }

    @JavascriptInterface
    public void clearAll() {
        SpeedChecker checker = SpeedChecker.getInstance();
        checker.clear();
    }

}
