/*
 * Exposes the device camera through IDevice. call asks for the CAMERA permission and, once it is
 * granted, hands off to callCamera. callCamera resolves an output path and the capture options,
 * then launches CameraActivity through the platform IntentInvoker. When the activity returns, a
 * background thread turns the list of saved image paths into a JSON result. Along the way it may
 * stamp a location watermark and GPS EXIF tags, encrypt files in place when the Camera security
 * scope is active, and add Base64 data. callCamera returns early while a Mutex field cannot be
 * obtained, and results reach the caller's ICallback as SUCCESS, CANCEL or ERROR.
 */
package fox.device.system.camera;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.ExifInterface;
import android.util.Base64;

import fox.core.ICallback;
import fox.core.IntentInvoker;
import fox.core.IntentListener;
import fox.core.Platform;
import fox.core.proxy.ProxyLoader;
import fox.core.proxy.device.IDevice;
import fox.core.proxy.system.NativeProxy;
import fox.core.resource.FileAccessor;
import fox.core.security.ICipher;
import fox.core.security.SecurityManager;
import fox.core.security.SecurityScope;
import fox.core.util.BitmapUtil;
import fox.core.util.JsonHelper;
import fox.core.util.Mutex;
import fox.core.util.TempFileGenerator;
import fox.core.util.permission.PermissionCallback;
import fox.core.util.permission.PermissionHelper;
import fox.device.system.R;
import fox.device.system.view.camera.CameraActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every capture's listener and worker threads share one instance's temp file generator and its two
 * date formats.
 */
public class CameraDevice implements IDevice {

    private static Logger logger = LoggerFactory.getLogger(CameraDevice.class);

    /**
     * Compared case-insensitively with the mode parameter. It decides whether a missing path
     * becomes a directory rather than one file, and whether the result is the whole array or only
     * its first element.
     */
    private static String BURST_SHOT = "burstShot";

    /**
     * Obtained at the start of callCamera and released either in handleResult or when launching
     * the activity throws. When obtain fails, the request is dropped without running its callback.
     */
    private Mutex mutex = new Mutex();

    private Lock lock = new ReentrantLock();

    /**
     * Formats the capture time for the watermark text in the device's default time zone, unlike
     * gpsTime, which the constructor sets to UTC.
     */
    private SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    // EXIF takes the GPS time of day in UTC as HH:mm:ss
    private SimpleDateFormat gpsTime = new SimpleDateFormat("HH:mm:ss");

    /**
     * Supplies the default output locations under the configured temp directory's camera
     * subfolder, used when the caller gives no path or gives a directory.
     */
    private TempFileGenerator tmpFileGenerator;

    /**
     * Reads two string resources. device_circle_count must parse as an int, or Integer.parseInt
     * throws and the device cannot be constructed. device_tmp_dir is the base of the camera temp
     * folder.
     */
    public CameraDevice() {
        gpsTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        Context context = Platform.getInstance().getContext();

        Resources resources = context.getResources();
        String circleCount = resources.getString(R.string.device_circle_count);
        int maxCircleCount = Integer.parseInt(circleCount);

        String tmpDir = resources.getString(R.string.device_tmp_dir);
        tmpFileGenerator = new TempFileGenerator(tmpDir + "/camera", maxCircleCount);
    }

    /**
     * Degrees as EXIF takes them: "d/1,m/1,s/1000" of the absolute value.
     */
    private static String toRational(double value) {
        // ms is the whole value in thousandths of an arc second, so all three parts come from one
        // rounding. For example, 31.2345 gives 112444200: 31 degrees, then 1874 % 60 = 14 minutes,
        // then 4200/1000 = 4.2 seconds. The sign is dropped here and carried by the REF tags
        // instead.
        long ms = Math.round(Math.abs(value) * 3600000);
        return ms / 3600000 + "/1," + ms / 60000 % 60 + "/1," + ms % 60000 + "/1000";
    }

    @Override
    public void call(String type, final String action, final String param, final ICallback callback) {
        PermissionCallback permissionCallback = new PermissionCallback() {
            @Override
            public void onPermissionGranted(String[] permissions) {
                if ("front".equals(action)) {
                    callCamera(param, true, callback);
                } else {
                    callCamera(param, false, callback);
                }
            }

            @Override
            public void onPermissionDeclined(String[] permissions) {
                callback.run(ICallback.ERROR, "无权限访问相机", "");
            }
        };
        String[] needPermission = {Manifest.permission.CAMERA};
        PermissionHelper.requestPermissions(
                needPermission,
                "APP需要赋予访问相机的权限，不开启将无法正常工作！",
                permissionCallback
        );
    }

    /**
     * Returns as soon as the activity is launched; the outcome arrives later on the callback.
     * SUCCESS and processing errors come from a worker thread, while CANCEL and ERROR for non-OK
     * result codes come from handleResult itself.
     */
    public void callCamera(final String params, final boolean front, final ICallback callback) {
        // A second call while the mutex is held ends here, and its callback is never run.
        if (!mutex.obtain()) {
            logger.debug("重复调用相机:");
            return;
        }
        logger.debug("开始调用相机");

        try {
            // Left null when JsonHelper.isNullObject(params) holds, so every read below falls back
            // on JsonHelper's default values.
            JSONObject inputParams = null;

            if (!JsonHelper.isNullObject(params)) {
                inputParams = JsonHelper.parser(params);
            }

            final Platform platform = Platform.getInstance();
            final IntentInvoker intentInvoker = platform.getIntentInvoker();

            // Fetched before the listener is built; the same code is passed to invoke at the end,
            // pairing this launch with its result.
            int requestCode = intentInvoker.getRequestCode();

            final String mode = JsonHelper.getValue(inputParams, "mode", "");

            // maxNum defaults to 500 and pathList to null, and both go to the activity unchanged.
            int maxNum = JsonHelper.getValueAsInt(inputParams, "maxNum", 500);

            String fullPath = JsonHelper.getValue(inputParams, "path", "");

            String[] pathList = JsonHelper.getValueAsStringArray(inputParams, "pathList", null);

            // A missing path in burst mode uses the temp root directory, and a missing path
            // otherwise gets a new temp file created from format (default jpeg). A given path
            // outside burst mode is resolved through FileAccessor. A given path in burst mode is
            // forwarded exactly as written, without resolving.
            if (fullPath.length() == 0) {
                if (BURST_SHOT.equalsIgnoreCase(mode)) {
                    File target = tmpFileGenerator.getRoot();
                    fullPath = target.getAbsolutePath();
                } else {
                    String format = JsonHelper.getValue(inputParams, "format", "jpeg");
                    File target = tmpFileGenerator.createCircleTmpFile(format);
                    fullPath = target.getAbsolutePath();
                }
            } else if (!BURST_SHOT.equalsIgnoreCase(mode)) {
                String format = JsonHelper.getValue(inputParams, "format", "jpeg");

                FileAccessor fileAccessor = FileAccessor.getInstance();
                File tmpFile = fileAccessor.getFile(fullPath);

                // 如果指定的是目录，那么将会在指定的目录下创建一个时间戳文件名并返回
                if (tmpFile.isDirectory()) {

                    String rootDir = tmpFile.getAbsolutePath();
                    File target = tmpFileGenerator.createTimeStampTmpFile(rootDir, format);
                    fullPath = target.getAbsolutePath();
                } else {
                    fullPath = tmpFile.getAbsolutePath();
                }
            }

            // Final copy so the intent extras below use the resolved value.
            final String path = fullPath;

            // Quality is clamped, and non-positive values are replaced rather than floored: 150
            // becomes 100, 0 or -5 becomes 30, and 80 passes through.
            int quality = JsonHelper.getValueAsInt(inputParams, "quality", 100);

            if (quality > 100) {
                quality = 100;
            }
            if (quality <= 0) {
                quality = 30;
            }

            // The -1 defaults for the size bounds are forwarded as they are; nothing in this class
            // interprets them.
            final int maxWidth = JsonHelper.getValueAsInt(inputParams, "maxWidth", -1);
            final int maxHeight = JsonHelper.getValueAsInt(inputParams, "maxHeight", -1);

            final int minWidth = JsonHelper.getValueAsInt(inputParams, "minWidth", -1);
            final int minHeight = JsonHelper.getValueAsInt(inputParams, "minHeight", -1);

            double scale = JsonHelper.getValueAsDouble(inputParams, "scale", 1.0);

            // Scale follows the same pattern: 2.0 becomes 1.0, 0 or a negative value becomes 0.3,
            // and 0.5 is kept.
            if (scale > 1) {
                scale = 1.0d;
            }
            if (scale <= 0.0d) {
                scale = 0.3d;
            }

            // Final alias so the anonymous listener can read the per-call options after the
            // activity returns.
            final JSONObject jsonParams = inputParams;

            IntentListener intentListener = new IntentListener() {
                @Override
                public void handleResult(int requestCode, int resultCode, final Intent data) {
                    // Released first, before any processing, so a new capture can start while this
                    // one's images are still being handled on a worker thread.
                    mutex.release();
                    final long startTime = System.currentTimeMillis();

                    if (resultCode == Activity.RESULT_OK) {
                        try {
                            // These flags are read only for an OK result. locationTimeout defaults
                            // to 300 and is sent as the timeout field of the location request.
                            // watermark takes effect only on the location path.
                            boolean location = JsonHelper.getValueAsBoolean(jsonParams, "location", false);
                            long locationTimeout = JsonHelper.getValueAsLong(jsonParams, "locationTimeout", 300);

                            final boolean base64 = JsonHelper.getValueAsBoolean(jsonParams, "base64", false);
                            final boolean watermark = JsonHelper.getValueAsBoolean(jsonParams, "watermark", false);

                            // The native proxy is looked up by a resource name. If it is missing,
                            // control falls through to the plain path below, so no watermark or
                            // GPS tags are written.
                            if (location) {
                                Resources resources = platform.getResources();

                                String nativeProxyName = resources.getString(R.string.native_proxy);
                                String locationAction = resources.getString(R.string.location_action);

                                ProxyLoader proxyLoader = ProxyLoader.getInstance();
                                NativeProxy nativeProxy = (NativeProxy) proxyLoader.get(nativeProxyName);


                                JSONObject locationParams = new JSONObject();
                                locationParams.put("timeout", locationTimeout);

                                if (nativeProxy != null) {
                                    // The location result comes back through this callback, which
                                    // starts a worker so the file work runs on its own thread.
                                    nativeProxy.call(locationAction, locationParams.toString(), new ICallback() {
                                        @Override
                                        public void run(final int code, final String msg, final Object locData) {
                                            Thread worker = new Thread() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        Date now = new Date();
                                                        String timeStamp = timeStampFormat.format(now);
                                                        // The -1 coordinates and the empty address stay in
                                                        // place when the lookup fails or its JSON cannot be
                                                        // read, so the images are still processed. Through
                                                        // toRational and the REF tests, -1 is written as
                                                        // 1/1,0/1,0/1000 with S and W.
                                                        double latitude = -1;
                                                        double longitude = -1;
                                                        String addrStr = "";
                                                        try {
                                                            if (code == 0) {
                                                                JSONObject locationResult = JsonHelper.parser((String) locData);

                                                                latitude = JsonHelper.getValueAsDouble(locationResult, "latitude", -1);
                                                                longitude = JsonHelper.getValueAsDouble(locationResult, "longitude", -1);
                                                                addrStr = JsonHelper.getValue(locationResult, "addrStr", "");
                                                            }
                                                        } catch (Exception e) {
                                                            logger.error(e.getMessage(), e);
                                                        }

                                                        // The activity returns the saved image paths in the
                                                        // deviceResult extra; an absent or empty list ends
                                                        // the call as CANCEL with empty JSON.
                                                        ArrayList<String> imagePaths = data.getStringArrayListExtra("deviceResult");

                                                        if (imagePaths == null || imagePaths.size() == 0) {
                                                            callback.run(ICallback.CANCEL, "", "{}");
                                                        } else {
                                                            JSONArray result = new JSONArray();
                                                            FileAccessor fileAccessor = FileAccessor.getInstance();

                                                            SecurityManager securityManager = SecurityManager.getInstance();

                                                            int size = imagePaths.size();
                                                            for (int i = 0; i < size; i++) {
                                                                String imagePath = imagePaths.get(i);

                                                                // The EXIF tags and the watermark are written while
                                                                // the file still holds plain image data. Encryption
                                                                // further down replaces the file contents, so these
                                                                // steps must stay before it. The watermark re-encodes the
                                                                // image, so it comes before the tags.
                                                                if (watermark) {
                                                                    // The single watermark line joins the address, the
                                                                    // coordinates in brackets and the timeStampFormat
                                                                    // time, with four spaces before the time.
                                                                    BitmapUtil.addWatermark(imagePath, new String[] {
                                                                            addrStr + "[" + latitude + "," + longitude + "]" + "    " + timeStamp
                                                                    }, -1f,-1f, -1f);
                                                                }

                                                                // GPS tags go on every image on this path, even when
                                                                // the location lookup failed. saveAttributes
                                                                // rewrites the file, so it must finish before the
                                                                // bytes are read back below.
                                                                ExifInterface exif = new ExifInterface(imagePath);
                                                                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toRational(latitude));
                                                                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude < 0 ? "S" : "N");
                                                                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toRational(longitude));
                                                                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude < 0 ? "W" : "E");
                                                                // Uses the same Date as the watermark, so both
                                                                // record one instant, with the tag in UTC.
                                                                exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, gpsTime.format(now));
                                                                exif.saveAttributes();

                                                                JSONObject deviceResult = new JSONObject();

                                                                // With the Camera scope active, the file on disk is
                                                                // overwritten with ciphertext while base64Data holds
                                                                // the plain bytes read before encryption, and the
                                                                // path is returned as well.
                                                                if (securityManager.contains(SecurityScope.Camera)) {
                                                                    File file = new File(imagePath);
                                                                    byte[] bytes = fileAccessor.getRawContentAsBytes(file);

                                                                    ICipher cipher = securityManager.getCipher();

                                                                    // 加密存储
                                                                    byte[] encryptBytes = cipher.encrypt(bytes);

                                                                    fileAccessor.setRawContentAsBytes(file, encryptBytes);

                                                                    String base64Encode = Base64.encodeToString(bytes, Base64.NO_WRAP);

                                                                    deviceResult.put("base64Data", base64Encode);
                                                                    deviceResult.put("path", imagePath);

                                                                } else if (base64) {
                                                                    File file = new File(imagePath);
                                                                    byte[] bytes = fileAccessor.getRawContentAsBytes(file);
                                                                    String base64Encode = Base64.encodeToString(bytes, Base64.NO_WRAP);

                                                                    deviceResult.put("base64Data", base64Encode);
                                                                } else {
                                                                    deviceResult.put("path", imagePath);
                                                                }

                                                                result.put(deviceResult);
                                                            }

                                                            String resultData;
                                                            // Burst mode returns the whole array. Any other mode
                                                            // returns only the first object, so further paths
                                                            // from the activity are left out of the result.
                                                            if (BURST_SHOT.equalsIgnoreCase(mode)) {
                                                                resultData = result.toString();
                                                            } else {
                                                                resultData = result.get(0).toString();
                                                            }
                                                            callback.run(ICallback.SUCCESS, "", resultData);
                                                        }

                                                    } catch (Exception e) {
                                                        // Any exception, including EXIF or file I/O failure,
                                                        // reports ERROR with its message. Files already
                                                        // watermarked or encrypted earlier in the loop keep
                                                        // those changes.
                                                        String message = e.getMessage();
                                                        logger.error(message, e);
                                                        callback.run(ICallback.ERROR, message, "{}");
                                                    } finally {
                                                        if (logger.isDebugEnabled()) {
                                                            logger.debug("图片处理耗时:" + (System.currentTimeMillis() - startTime) + "ms");
                                                        }
                                                    }
                                                }
                                            };
                                            worker.start();
                                        }
                                    });
                                    // Returning here leaves the location callback's worker as the
                                    // only one to finish the call, so the plain worker below does
                                    // not also run.
                                    return;
                                }
                            }

                            // Plain path, used when location is off or the native proxy is
                            // missing; it writes neither watermark nor EXIF tags.
                            Thread worker = new Thread() {
                                @Override
                                public void run() {

                                    try {
                                        ArrayList<String> imagePaths = data.getStringArrayListExtra("deviceResult");

                                        if (imagePaths == null || imagePaths.size() == 0) {
                                            callback.run(ICallback.CANCEL, "", "{}");
                                        } else {
                                            JSONArray result = new JSONArray();
                                            FileAccessor fileAccessor = FileAccessor.getInstance();

                                            SecurityManager securityManager = SecurityManager.getInstance();

                                            int size = imagePaths.size();
                                            for (int i = 0; i < size; i++) {
                                                String imagePath = imagePaths.get(i);

                                                JSONObject deviceResult = new JSONObject();

                                                // Same in-place encryption as the location path;
                                                // base64Data again carries the bytes as they were
                                                // before encryption.
                                                if (securityManager.contains(SecurityScope.Camera)) {
                                                    File file = new File(imagePath);
                                                    byte[] bytes = fileAccessor.getRawContentAsBytes(file);

                                                    ICipher cipher = securityManager.getCipher();

                                                    // 加密存储
                                                    byte[] encryptBytes = cipher.encrypt(bytes);

                                                    fileAccessor.setRawContentAsBytes(file, encryptBytes);

                                                    String base64Encode = Base64.encodeToString(bytes, Base64.NO_WRAP);

                                                    deviceResult.put("base64Data", base64Encode);
                                                    deviceResult.put("path", imagePath);

                                                } else {
                                                    boolean debug = false;
                                                    // The path is always present here, and base64Data is
                                                    // added only when the base64 option is set.
                                                    deviceResult.put("path", imagePath);
                                                    if (debug || base64) {
                                                        File file = new File(imagePath);
                                                        byte[] bytes = fileAccessor.getRawContentAsBytes(file);
                                                        String base64Encode = Base64.encodeToString(bytes, Base64.NO_WRAP);

                                                        deviceResult.put("base64Data", base64Encode);
                                                    }
                                                }

                                                result.put(deviceResult);
                                            }

                                            String resultData;
                                            if (BURST_SHOT.equalsIgnoreCase(mode)) {
                                                resultData = result.toString();
                                            } else {
                                                resultData = result.get(0).toString();
                                            }
                                            callback.run(ICallback.SUCCESS, "", resultData);
                                        }

                                    } catch (Exception e) {
                                        String message = e.getMessage();
                                        logger.error(message, e);
                                        callback.run(ICallback.ERROR, message, "{}");
                                    } finally {
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("图片处理耗时:" + (System.currentTimeMillis() - startTime) + "ms");
                                        }
                                    }
                                }
                            };

                            worker.start();

                        } catch (Exception e) {
                            String message = e.getMessage();
                            logger.error(message, e);
                            callback.run(ICallback.ERROR, message, "{}");
                        }
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        callback.run(ICallback.CANCEL, "cancel", "{}");
                        if (logger.isDebugEnabled()) {
                            logger.debug("图片处理耗时:" + (System.currentTimeMillis() - startTime) + "ms");
                        }
                    } else {
                        callback.run(ICallback.ERROR, "error", "{}");
                        if (logger.isDebugEnabled()) {
                            logger.debug("图片处理耗时:" + (System.currentTimeMillis() - startTime) + "ms");
                        }
                    }
                }
            };


            // The activity is addressed explicitly by this app's package name and CameraActivity's
            // class name, and the package name is reused as the action.
            String mainPkgName = Platform.getInstance().getContext().getPackageName();

            Intent intent = new Intent();

            ComponentName componentName = new ComponentName(mainPkgName, CameraActivity.class.getName());
            intent.setComponent(componentName);

            // 设置Action名
            intent.setAction(mainPkgName);

            // Every option travels as an intent extra under these keys; path is the resolved
            // value, and quality and scale are the clamped ones.
            intent.putExtra("deviceType", "camera");
            intent.putExtra("mode", mode);

            intent.putExtra("front", front);
            intent.putExtra("quality", quality);
            intent.putExtra("scale", scale);

            intent.putExtra("maxWidth", maxWidth);
            intent.putExtra("maxHeight", maxHeight);
            intent.putExtra("minWidth", minWidth);
            intent.putExtra("minHeight", minHeight);
            intent.putExtra("path", path);
            intent.putExtra("maxNum", maxNum);
            intent.putExtra("pathList", pathList);

            // The listener is handed over with the request code fetched earlier; its handleResult
            // is where the mutex is normally released.
            intentInvoker.invoke(requestCode, intent, intentListener);
        } catch (Exception e) {
            // Any failure before or during the launch releases the mutex here, so a later call is
            // not blocked, and reports ERROR with empty JSON.
            mutex.release();
            String message = e.getMessage();
            logger.error(message, e);
            callback.run(ICallback.ERROR, message, "{}");
        }
    }
}
