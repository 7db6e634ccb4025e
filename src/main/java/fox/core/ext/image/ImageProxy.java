/*
 * Method exposed to page script through @JavascriptInterface. reDraw asks the current activity to
 * redraw at the given index, but only when that activity is a PhotoPreviewActivity; otherwise
 * nothing happens. Exceptions are logged rather than thrown back to the script.
 */
package fox.core.ext.image;

import android.app.Activity;

import fox.core.Platform;
import fox.core.ext.image.activity.PhotoPreviewActivity;
import fox.core.proxy.IProxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xwalk.core.JavascriptInterface;

public class ImageProxy implements IProxy {
    private static Logger logger = LoggerFactory.getLogger(ImageProxy.class);

    @JavascriptInterface
    public void reDraw(int indexId) {
        try {
            Activity activity = Platform.getInstance().getCurrentActivity();
            if (activity instanceof PhotoPreviewActivity) {
                ((PhotoPreviewActivity) activity).redraw(indexId);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}
