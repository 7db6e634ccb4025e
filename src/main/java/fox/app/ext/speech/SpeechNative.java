/*
 * Routes the two speech actions of a native call to the Speech singleton. The whole dispatch is
 * handed to the UI executor inside one Runnable, so call returns before the action runs. Every
 * result, errors included, then reaches the callback from that Runnable.
 */
package fox.app.ext.speech;

import fox.core.ICallback;
import fox.core.Platform;
import fox.core.proxy.system.INative;
import fox.core.util.JsonHelper;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands startRecognize (JSON params) and stopRecognize on to Speech, on the UI thread, as the
 * recogniser dialog needs.
 */
public class SpeechNative implements INative {
    private static Logger logger = LoggerFactory.getLogger(SpeechNative.class);

    @Override
    public void call(final String action, final String param, final ICallback callback) {
        Platform.getInstance().getUIEventExecutor().run(new Runnable() {
            @Override
            public void run() {
                try {
                    // Matched ignoring case, so "StartRecognize" is accepted too.
                    if ("startRecognize".equalsIgnoreCase(action)) {
                        JSONObject params = JsonHelper.parser(param);
                        // Speech receives the callback itself and reports the recognition result
                        // through it.
                        Speech.getInstance().startRecognize(params, callback);
                    } else if ("stopRecognize".equalsIgnoreCase(action)) {
                        Speech.getInstance().stopRecognize();
                        // Stop reports SUCCESS as soon as stopRecognize returns.
                        callback.run(ICallback.SUCCESS, "", "");
                    } else {
                        callback.run(ICallback.ERROR, "unknown action", "");
                    }
                } catch (Exception e) {
                    // A param that fails to parse as JSON ends up here, as ERROR with the
                    // exception's message.
                    logger.error(e.getMessage(), e);
                    callback.run(ICallback.ERROR, e.getMessage(), "");
                }
            }
        });
    }
}
