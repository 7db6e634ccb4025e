/*
 * Opens PhotoPreviewActivity on a list of images and returns the images it reports back. open
 * turns each Image into JSON text for the "extra_photos" extra and launches the activity through
 * the platform IntentInvoker. The registered listener parses "preview_result" back into Image
 * objects for the callback. On success the callback receives a List of Image, while cancel and
 * error pass an empty string instead.
 */
package fox.core.ext.image;

import android.app.Activity;
import android.content.Intent;

import fox.core.ICallback;
import fox.core.IntentInvoker;
import fox.core.IntentListener;
import fox.core.Platform;
import fox.core.ext.image.activity.PhotoPreviewActivity;
import fox.core.ext.image.base.Image;
import fox.core.util.JsonHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageViewer {
    private static Logger logger = LoggerFactory.getLogger(ImageViewer.class);

    /**
     * current is the starting index and canDelete enables deletion in the preview;
     * selectedListener is forwarded unchanged as "selected_listener". The request code is taken
     * before launch, so the result listener is tied to this request.
     */
    public void open(List<Image> list, int current, boolean canDelete, ICallback callback, String selectedListener) {


        Platform platform = Platform.getInstance();
        IntentInvoker intentInvoker = platform.getIntentInvoker();
        int requestCode = intentInvoker.getRequestCode();
        IntentListener intentListener = new IntentListener() {
            @Override
            public void handleResult(int requestCode, int resultCode, Intent data) {
                // With a null callback the preview still opens, but its result is ignored.
                if (callback != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        List<Image> resImages = new ArrayList<Image>();
                        // Each entry is JSON text whose path, name and time default to "", "" and
                        // 0 when absent. An entry that fails to parse is logged and skipped, so
                        // SUCCESS may carry fewer images than the preview returned.
                        ArrayList<String> resList = data.getStringArrayListExtra("preview_result");
                        int size = resList.size();
                        for (int i = 0; i < size; i++) {
                            try {
                                JSONObject json = JsonHelper.parser(resList.get(i));
                                String path = JsonHelper.getValue(json, "path", "");
                                String name = JsonHelper.getValue(json, "name", "");
                                long time = JsonHelper.getValueAsLong(json, "time", 0L);
                                Image image = new Image(path, name, time);
                                resImages.add(image);
                            } catch (Exception e) {
                                logger.error(e.getMessage(), e);
                            }
                        }
                        callback.run(ICallback.SUCCESS, "", resImages);
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        callback.run(ICallback.CANCEL, "", "");
                    } else {
                        callback.run(ICallback.ERROR, "", "");
                    }
                }
            }
        };

        // Images whose toJson throws are logged and left out. Every later image then moves down
        // one place, so current may point at a different image than the caller meant.
        ArrayList<String> photoList = new ArrayList<>();
        int size = list.size();

        for (int i = 0; i < size; i++) {
            try {
                JSONObject json = list.get(i).toJson();
                String jsonText = json.toString();
                photoList.add(jsonText);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }

        Activity activity = platform.getMainActivity();
        Intent intent = new Intent(activity, PhotoPreviewActivity.class);
        intent.putExtra("extra_current_item", current);
        intent.putExtra("extra_can_delete", canDelete);
        intent.putExtra("extra_item_type", "json");
        intent.putExtra("extra_photos", photoList);
        intent.putExtra("selected_listener", selectedListener);
        intentInvoker.invoke(requestCode, intent, intentListener);
    }

    public void reDraw() {
        Platform platform = Platform.getInstance();
        IntentInvoker intentInvoker = platform.getIntentInvoker();
        Activity activity = platform.getMainActivity();
        Intent intent = new Intent(activity, PhotoPreviewActivity.class);

    }

}
