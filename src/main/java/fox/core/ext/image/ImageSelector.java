/*
 * Lets a caller pick images and returns their contents base64-encoded. open requests storage
 * permissions, plus camera when showCamera is true, through PermissionHelper. Only after they are
 * granted does select launch PhotoPickerActivity through the platform IntentInvoker. Its listener
 * later reads the chosen files and hands the callback a JSON array of strings. Every path ends in
 * callback.run with ERROR, CANCEL or SUCCESS.
 */
package fox.core.ext.image;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import fox.core.ICallback;
import fox.core.IntentInvoker;
import fox.core.IntentListener;
import fox.core.Platform;
import fox.core.ext.image.activity.PhotoPickerActivity;
import fox.core.ext.image.base.SelectModel;
import fox.core.resource.FileAccessor;
import fox.core.util.permission.PermissionCallback;
import fox.core.util.permission.PermissionHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageSelector {
    private static Logger logger = LoggerFactory.getLogger(ImageSelector.class);

    public void open(boolean showCamera, int maxNum, boolean multiSelect, ArrayList<String> selectPaths, ICallback callback) {
        // The prompt text and the permission list grow together, so the message shown names the
        // camera only when the camera permission is requested.
        String tip = "访问扩展存储";
        List<String> permissions = new ArrayList<>();
        permissions.add("android.permission.READ_EXTERNAL_STORAGE");
        permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        try {
            if (showCamera == true) {
                permissions.add("android.permission.CAMERA");
                tip += ",访问相机";
            }
            PermissionCallback permissionCallback = new PermissionCallback() {
                @Override
                public void onPermissionGranted(String[] permissions) {
                    try {
                        // Runs later, after the user grants access; errors raised while launching
                        // the picker are reported to the same callback as ERROR.
                        select(showCamera, maxNum, multiSelect, selectPaths, callback);
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        callback.run(ICallback.ERROR, e.getMessage(), "");
                    }
                }

                @Override
                public void onPermissionDeclined(String[] permissions) {
                    // Any declined permission is reported with this fixed message and an empty
                    // result.
                    callback.run(ICallback.ERROR, "无权限访问扩展存储或相机", "");
                }
            };
            String[] permissionArr = permissions.toArray(new String[0]);
            PermissionHelper.requestPermissions(permissionArr, "APP需要赋予" + tip + "的权限，不开启将无法正常工作！", permissionCallback);

        } catch (Exception e) {
            String msg = e.getMessage();
            logger.error(msg, e);
            // Only failures while requesting permissions reach here; errors from the picker itself
            // are reported inside the listener.
            callback.run(ICallback.ERROR, msg, "");
        }
    }

    /**
     * The request code is taken from the invoker before the intent is built, so the result
     * listener is registered under that code. The picker is started from the main activity.
     */
    private void select(boolean showCamera, int maxNum, boolean multiSelect, ArrayList<String> selectPaths, ICallback callback) {
        Platform platform = Platform.getInstance();
        IntentInvoker intentInvoker = platform.getIntentInvoker();
        int requestCode = intentInvoker.getRequestCode();
        IntentListener intentListener = new IntentListener() {
            @Override
            public void handleResult(int requestCode, int resultCode, Intent data) {
                // On RESULT_OK, each returned file is read fully into memory and encoded with
                // NO_WRAP, so two files give a two-element JSON array of single-line strings in
                // selection order. One unreadable file turns the whole result into ERROR, with no
                // partial list. Result codes other than OK and CANCELED become ERROR with an empty
                // message.
                if (resultCode == Activity.RESULT_OK) {
                    List<String> resultPaths = data.getStringArrayListExtra("select_result");
                    JSONObject jsonObject = new JSONObject();
                    try {
                        JSONArray jsonArray = new JSONArray();//构建JSON数组
                        for (String p : resultPaths) {
                            FileAccessor fileAccessor = FileAccessor.getInstance();
                            File file = new File(p);
                            String base64Data = Base64.encodeToString(fileAccessor.getRawContentAsBytes(file), Base64.NO_WRAP);
                            jsonArray.put(base64Data);
                        }
                        String res = jsonArray.toString();
                        callback.run(ICallback.SUCCESS, "", res);
                    } catch (Exception e) {
                        callback.run(ICallback.ERROR, e.getMessage(), "");
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.run(ICallback.CANCEL, "", "");
                } else {
                    callback.run(ICallback.ERROR, "", "");
                }
            }
        };

        Activity activity = platform.getMainActivity();
        Intent intent = new Intent(activity, PhotoPickerActivity.class);
        intent.putExtra("show_camera", showCamera);
        intent.putExtra("max_select_count", maxNum);

        if (multiSelect == false) {
            // The mode is the integer parsed from SelectModel's string form. If it does not parse,
            // NumberFormatException leaves select and reaches the callback as ERROR through the
            // permission callback.
            intent.putExtra("select_count_mode", Integer.parseInt(SelectModel.SINGLE.toString()));
        } else {
            intent.putExtra("select_count_mode", Integer.parseInt(SelectModel.MULTI.toString()));
        }
        // Preselected paths are passed only when the list is non-empty; a null or empty list
        // leaves the extra absent.
        if (selectPaths != null && selectPaths.size() > 0) {
            intent.putExtra("default_result", selectPaths);
        }
        intentInvoker.invoke(requestCode, intent, intentListener);
    }

}
