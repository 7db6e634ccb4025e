/*
 * Holds one location client, listens to it, and caches the most recent fix with the time it
 * arrived. The client is configured once at construction: high accuracy, WGS84 coordinates, a 1000
 * ms scan span and address data. Each fix reaches onReceiveLocation, and updateLocation replaces
 * the cached record under the lock and wakes any waiters. After permissions are granted,
 * getLocation returns the cached fix if it is younger than maxValidTime. Otherwise it starts the
 * client and waits on a background thread for up to the timeout. The checking flag, set by
 * autoUpdateLocation, keeps the client running after such a one-shot request instead of letting it
 * be stopped.
 */
package fox.app.ext.location;

import android.Manifest;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import fox.core.ICallback;
import fox.core.Platform;
import fox.core.util.permission.PermissionCallback;
import fox.core.util.permission.PermissionHelper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Android 上的地图定位
 *
 */
public class BaiduLocationService extends BDAbstractLocationListener {
    private static Logger logger = LoggerFactory.getLogger(BaiduLocationService.class);
    /**
     * The instance is built eagerly when the class loads, and its constructor needs the Platform
     * context, so that context must exist before first use.
     */
    private static BaiduLocationService instance = new BaiduLocationService();

    /**
     * 5 * 1000 * 1000 = 5,000,000 ms, about 83 minutes, the age beyond which a cached fix no
     * longer counts as valid.
     */
    private long maxValidTime = 5 * 1000 * 1000;
    private long minUpdateTime = 3 * 1000;
    private float minUpdateDistance = 3;

    /**
     * True while auto-update is on; it stops the one-shot wait thread from shutting down the
     * client.
     */
    private boolean checking;
    /**
     * Time and location are replaced together as one record, so a fix is never paired with another
     * fix's time.
     */
    private LocationRecorder lastRecorder;
    /**
     * The lock guards replacement of lastRecorder, and the condition is signalled on every new
     * fix.
     */
    private Lock lock = new ReentrantLock();
    private Condition condition = lock.newCondition();

    public LocationClient mLocationClient = null;

    public static BaiduLocationService getInstance() {
        return instance;
    }

    private BaiduLocationService() {
        mLocationClient = new LocationClient(Platform.getInstance().getContext());
        // With this registered, every fix from the client flows into onReceiveLocation.
        mLocationClient.registerLocationListener(this);
        initLocation();
    }

    private void initLocation() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
        option.setCoorType("WGS84");//可选，默认gcj02，设置返回的定位结果坐标系
        int span = 1000;
        option.setScanSpan(span);//可选，默认0，即仅定位一次，设置发起定位请求的间隔需要大于等于1000ms才是有效的
        option.setIsNeedAddress(true);//可选，设置是否需要地址信息，默认不需要

        option.setOpenGps(true);//可选，默认false,设置是否使用gps

        option.setLocationNotify(true);//可选，默认false，设置是否当gps有效时按照1S/1次频率输出GPS结果
        option.setIsNeedLocationDescribe(true);//可选，默认false，设置是否需要位置语义化结果，可以在BDLocation.getLocationDescribe里得到，结果类似于“在北京天安门附近”
        option.setIsNeedLocationPoiList(true);//可选，默认false，设置是否需要POI结果，可以在BDLocation.getPoiList里得到
        option.setIgnoreKillProcess(false);//可选，默认true，定位SDK内部是一个SERVICE，并放到了独立进程，设置是否在stop的时候杀死这个进程，默认杀死
        option.SetIgnoreCacheException(false);//可选，默认false，设置是否收集CRASH信息，默认收集
        option.setEnableSimulateGps(false);//可选，默认false，设置是否需要过滤GPS仿真结果，默认需要

        mLocationClient.setLocOption(option);
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        updateLocation(location);
    }

    public void setMinUpdateTime(long minUpdateTime) {
        this.minUpdateTime = minUpdateTime;
    }

    public long getMinUpdateTime() {
        return minUpdateTime;
    }

    public void setMinUpdateDistance(float minUpdateDistance) {
        this.minUpdateDistance = minUpdateDistance;
    }

    public float getMinUpdateDistance() {
        return minUpdateDistance;
    }

    public void setMaxValidTime(long time) {
        maxValidTime = time;
    }

    public long getMaxValidTime() {
        return maxValidTime;
    }

    /**
     * The callback runs only after the permission prompt resolves; a refusal reports an error and
     * no location is attempted.
     */
    public void getLocation(ICallback callback, long timeout) {
        PermissionCallback permissionCallback = new PermissionCallback() {
            @Override
            public void onPermissionGranted(String[] permissions) {
                location(callback, timeout);
            }

            @Override
            public void onPermissionDeclined(String[] permissions) {
                callback.run(ICallback.ERROR, "APP需要赋予权限", "");
            }
        };
        String[] permissions = new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        PermissionHelper.requestPermissions(permissions, "APP需要赋予权限，不开启将无法正常工作！", permissionCallback);
    }

    /**
     * The cached fix is used when it is fresh; otherwise a fix is requested and awaited off the
     * calling thread.
     */
    private void location(ICallback callback, long timeout) {
        if (!this.hasValidLocation()) {
            // The client may already be running because of auto-update, so it is started only when
            // it is not.
            if (!mLocationClient.isStarted()) {
                mLocationClient.start();
            }
            mLocationClient.requestLocation();

            // A separate thread keeps the caller from blocking for up to the timeout.
            Thread waitThread = new Thread() {
                @Override
                public void run() {
                    lock.lock();
                    try {
                        // A fix signalled between requestLocation and taking the lock would be
                        // missed by await, so this recheck skips the wait instead of waiting the
                        // full timeout.
                        if (!hasValidLocation()) {
                            // Await returns on a signal, on timeout or spuriously; the outcome is
                            // decided afterwards by hasValidLocation, not by await's return value.
                            condition.await(timeout, TimeUnit.MILLISECONDS);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt is only logged, and the thread goes on to the same validity
                        // check.
                        logger.error(e.getMessage(), e);
                    }
                    finally {
                        lock.unlock();
                    }
                    try {
                        // With auto-update on the client keeps running; without it, the client
                        // started for this request is stopped.
                        if (!checking && mLocationClient.isStarted()) {
                            mLocationClient.stop();
                        }
                        if (hasValidLocation()) {
                            // The data is the BDLocation object itself, which the native layer
                            // casts.
                            callback.run(ICallback.SUCCESS, "", lastRecorder.location);
                        } else {
                            // Reached when no fresh fix arrived within the timeout; the message
                            // says the location timed out.
                            callback.run(ICallback.ERROR, "定位超时", "");
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        callback.run(ICallback.ERROR, e.getMessage(), "");
                    }
                }
            };
            waitThread.start();
        } else {
            try {
                // When the cache is fresh the callback runs at once on the caller's thread, and
                // its exceptions are only logged.
                callback.run(ICallback.SUCCESS, "", lastRecorder.location);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * No age check is made here, so the result may be stale; it is null before the first fix.
     */
    public BDLocation getLastKnownLocation() {
        return lastRecorder == null ? null : lastRecorder.location;
    }

    private boolean hasValidLocation() {
        // Example: a fix recorded 10 minutes ago (600,000 ms) is valid under the default 5,000,000
        // ms limit.
        return lastRecorder != null && System.currentTimeMillis() - lastRecorder.time <= this.maxValidTime;
    }

    private class LocationRecorder {
        public long time;
        public BDLocation location;
    }

    public boolean isAutoUpdateLocation() {
        return checking;
    }

    private void updateLocation(BDLocation location) {
        // Null fixes are ignored, so the previous record is kept.
        if (location != null) {
            LocationRecorder rec = new LocationRecorder();
            rec.time = System.currentTimeMillis();
            rec.location = location;

            lock.lock();
            try {
                lastRecorder = rec;
                // signalAll wakes every waiting thread, since several getLocation calls may be
                // waiting at once.
                condition.signalAll();
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Uses the same five permissions as getLocation; SUCCESS is reported only after the client has
     * been toggled.
     */
    public void setAutoUpdateLocation(Boolean auto, ICallback callback) {
        PermissionCallback permissionCallback = new PermissionCallback() {
            @Override
            public void onPermissionGranted(String[] permissions) {
                autoUpdateLocation(auto);
                callback.run(ICallback.SUCCESS, "", "");
            }

            @Override
            public void onPermissionDeclined(String[] permissions) {
                String msg = "APP进行定位无法获取相应的权限，将无法正常工作";
                logger.error(msg);
                callback.run(ICallback.ERROR, msg, "");
            }
        };
        String[] permissions = new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        PermissionHelper.requestPermissions(permissions, "APP进行定位需要赋予权限，不开启将无法正常工作！", permissionCallback);
    }

    public void autoUpdateLocation(Boolean auto) {
        // Enabling starts the client only on the first switch from off; disabling always clears
        // the flag and stops the client, including one started by a pending request.
        if (auto) {
            if (!checking) {
                checking = true;
                mLocationClient.start();
            }
        } else {
            checking = false;
            mLocationClient.stop();
        }
    }
}
