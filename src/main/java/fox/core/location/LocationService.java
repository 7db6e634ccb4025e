/*
 * Supplies device location in two ways that share one cached fix: continuous updates from the GPS
 * and network providers, switched with setAutoUpdateLocation, and one-shot lookups through
 * getLocation that answer from the cache or wait for a new fix. Every fix goes through
 * updateLocation, which stores it with its arrival time under a lock and wakes waiting lookups
 * through a condition. A cached fix counts as fresh while no older than maxValidTime. Both public
 * entry points first request the coarse and fine location permissions.
 */
package fox.core.location;

import android.Manifest;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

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

public class LocationService {

    private static Logger logger = LoggerFactory.getLogger(LocationService.class);

    private static LocationService instance = new LocationService();

    /**
     * True while the continuous listeners are registered; also keeps them from being registered
     * twice.
     */
    private boolean checking;
    private boolean gpsEnabled = true;
    private boolean networkEnabled = true;
    /**
     * Age limit in milliseconds for reusing the cached fix; 5000000 ms is about 83 minutes.
     */
    private long maxValidTime = 5000000;
    /**
     * Minimum time in milliseconds and distance in meters between continuous updates, passed to
     * requestLocationUpdates; the one-shot lookup uses 0 for both instead.
     */
    private long minUpdateTime = 3000;
    private float minUpdateDistance = 3;

    private LocationListener gpsLocationListener;
    private LocationListener networkLocationListener;
    /**
     * Latest fix with the wall-clock time it arrived; assigned only in updateLocation.
     */
    private LocationRecorder lastRecorder;

    private Lock lock = new ReentrantLock();
    /**
     * Signalled on every stored fix so a waiting lookup wakes before its timeout.
     */
    private Condition condition = lock.newCondition();

    private LocationService() { }

    public static LocationService getInstance() {
        return instance;
    }

    private LocationManager getLocationManager() {
        Platform platform = Platform.getInstance();
        return (LocationManager) platform.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void setMinUpdateTime(long minUpdateTime) {
        this.minUpdateTime = minUpdateTime;
    }

    public long getMinUpdateTime() {
        return this.minUpdateTime;
    }

    public void setMinUpdateDistance(float minUpdateDistance) {
        this.minUpdateDistance = minUpdateDistance;
    }

    public float getMinUpdateDistance() {
        return this.minUpdateDistance;
    }

    public void setMaxValidTime(long time) {
        this.maxValidTime = time;
    }

    public long getMaxValidTime() {
        return this.maxValidTime;
    }

    public void setGPSEnabled(boolean enabled) {
        this.gpsEnabled = enabled;
    }

    public boolean isGPSEnabled() {
        return this.gpsEnabled;
    }

    public void setNetworkEnabled(boolean enabled) {
        this.networkEnabled = enabled;
    }

    public boolean isNetworkEnabled() {
        return this.networkEnabled;
    }

    /**
     * The change takes effect only after the permissions are granted; if they are declined the
     * call does nothing and the current mode stays.
     */
    public synchronized void setAutoUpdateLocation(final boolean auto) {

        PermissionCallback permissionCallback = new PermissionCallback() {
            @Override
            public void onPermissionGranted(String[] permissions) {
                autoUpdateLocation(auto);
            }
            @Override
            public void onPermissionDeclined(String[] permissions) { }
        };

        String[] permissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        };

        String description = "APP需要赋予访问位置的权限，不开启将无法正常工作！";

        PermissionHelper.requestPermissions(permissions, description, permissionCallback);
    }

    /**
     * Synchronized like setAutoUpdateLocation, so enabling and disabling cannot interleave.
     */
    public synchronized void autoUpdateLocation(boolean auto) {

        LocationManager locationManager = getLocationManager();

        if (auto) {

            // Enabling while already enabled returns at once, so each provider keeps a single
            // listener.
            if (checking) {
                return;
            }
            checking = true;

            if (gpsEnabled) {
                gpsLocationListener = new LocationAdapter() {

                    @Override
                    public void onLocationChanged(Location location) {
                        updateLocation(location);
                    }

                    @Override
                    public void closeLocation() {
                        // closeLocation unregisters this listener and clears the field that holds
                        // it.
                        if (locationManager != null) {
                            try {
                                locationManager.removeUpdates(gpsLocationListener);
                            } catch (SecurityException ex) {
                                logger.error(ex.getMessage(), ex);
                            }
                        }

                        gpsLocationListener = null;
                    }
                };

                // A SecurityException when permission is missing is only logged, and the service
                // still counts as enabled.
                try {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            this.minUpdateTime, this.minUpdateDistance, gpsLocationListener);
                } catch (SecurityException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }

            if (networkEnabled) {
                networkLocationListener = new LocationAdapter() {

                    @Override
                    public void onLocationChanged(Location location) {
                        updateLocation(location);
                    }

                    @Override
                    public void closeLocation() {
                        if (locationManager != null) {
                            try {
                                locationManager.removeUpdates(networkLocationListener);
                            } catch (SecurityException ex) {
                                logger.error(ex.getMessage(), ex);
                            }
                        }

                        networkLocationListener = null;
                    }
                };

                try {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            this.minUpdateTime, this.minUpdateDistance, networkLocationListener);
                } catch (SecurityException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        } else {

            // Disabling unregisters whichever listeners exist and clears checking so a later
            // enable registers new ones.
            if (gpsLocationListener != null) {
                try {
                    locationManager.removeUpdates(gpsLocationListener);
                } catch (SecurityException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }

            if (networkLocationListener != null) {
                try {
                    locationManager.removeUpdates(networkLocationListener);
                } catch (SecurityException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }

            checking = false;
        }
    }

    public boolean isAutoUpdateLocation() {
        return checking;
    }

    private void updateLocation(Location location) {
        // Null fixes are dropped, so the cache keeps its previous value.
        if (location != null) {
            LocationRecorder record = new LocationRecorder();
            record.time = System.currentTimeMillis();
            record.location = location;

            // Storing and signalling under the lock pairs with the await in the lookup's wait
            // thread, so a fix cannot slip in unseen between its check and its wait.
            lock.lock();
            try {
                lastRecorder = record;
                condition.signalAll();
            } finally {
                lock.unlock();
            }
        }
    }

    private String getBestProvider(LocationManager locationManager) {

        // Asks for the best enabled provider with fine accuracy and low power, allowing cost; with
        // enabledOnly true a disabled provider is never chosen and the result can be null.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE); //高精度
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW); // 低功耗
        return locationManager.getBestProvider(criteria, true);
    }

    private boolean hasValidLocation() {

        if (lastRecorder == null) {
            return false;
        }

        // Fresh means at most maxValidTime old: a fix stored at time 1000 with the default limit
        // stays valid through 5001000.
        return System.currentTimeMillis() - lastRecorder.time <= maxValidTime;
    }

    public void getLocation(final ICallback callback) {
        // The default wait is 60000 ms, one minute.
        getLocation(callback, 60000L);
    }

    public void getLocation(final ICallback callback, final long timeout) {

        PermissionCallback permissionCallback = new PermissionCallback() {
            @Override
            public void onPermissionGranted(String[] permissions) {
                location(callback, timeout);
            }
            @Override
            public void onPermissionDeclined(String[] permissions) {
                // A declined permission reports ERROR with an empty data string and no lookup is
                // made.
                callback.run(ICallback.ERROR, "无权限访问位置信息", "");
            }
        };

        String[] permissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        };

        String description = "APP需要赋予访问位置的权限，不开启将无法正常工作！";

        PermissionHelper.requestPermissions(permissions, description, permissionCallback);
    }

    private void location(final ICallback callback, final long timeout) {

        // A fresh cached fix answers at once on the calling thread; otherwise the method registers
        // a listener and returns, leaving a background thread to answer.
        if( ! hasValidLocation() ) {
            LocationManager locationManager = getLocationManager();
            final String bestProvider = getBestProvider(locationManager);

            // A one-shot listener that removes itself after the first fix it receives, or is
            // removed when the wait times out.
            final LocationAdapter locationAdapter = new LocationAdapter() {

                @Override
                public void onLocationChanged(Location location) {

                    updateLocation(location);

                    try {
                        locationManager.removeUpdates(this);
                    } catch(SecurityException ex){
                        logger.error(ex.getMessage(), ex);
                    }
                }

                @Override
                public void closeLocation() {
                    if (locationManager != null) {
                        try {
                            locationManager.removeUpdates(this);
                        } catch (SecurityException ex) {
                            logger.error(ex.getMessage(), ex);
                        }
                    }
                }
            };

            try {
                // Zero time and distance ask for a fix as soon as the provider has one. An
                // exception while registering, for example when no provider was found, is only
                // logged, so the caller then gets the timeout error after the full wait.
                locationManager.requestLocationUpdates(bestProvider, 0, 0, locationAdapter);
            } catch (SecurityException e) {
                logger.error(e.getMessage(), e);
            } catch(Exception e) {
                logger.error(e.getMessage(), e);
            }

            Thread waitThread = new Thread() {
                @Override
                public void run() {

                    lock.lock();
                    try {

                        // Rechecking under the lock skips the wait when a fix arrived between
                        // registering and taking the lock.
                        if( ! hasValidLocation() ) {
                            // await releases the lock while waiting and returns on a signal or
                            // after timeout milliseconds; the outcome is judged by
                            // hasValidLocation below, not by its return value.
                            condition.await(timeout, TimeUnit.MILLISECONDS);
                        }
                    } catch(InterruptedException e) {
                        logger.error(e.getMessage(), e);
                    } finally {
                        lock.unlock();
                    }

                    // Exceptions thrown from the callback are only logged.
                    try {
                        // On success the data is the Location object itself, not a string.
                        if (hasValidLocation()) {
                            callback.run(ICallback.SUCCESS, "", lastRecorder.location);
                        } else {
                            // On timeout the listener is removed before reporting ERROR, so the
                            // provider stops delivering to it.
                            locationAdapter.closeLocation();
                            callback.run(ICallback.ERROR, "定位超时", "");
                        }
                    } catch(Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            };

            waitThread.start();

        } else {

            try {
                callback.run(ICallback.SUCCESS, "", lastRecorder.location);
            } catch(Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    public Location getLastKnownLocation() {
        // Returns the cached Location whatever its age, or null before any fix has arrived.
        return lastRecorder == null ? null : lastRecorder.location;
    }

    private class LocationRecorder {
        public long time;
        public Location location;
    }

    /**
     * No-op listener base so the anonymous listeners override only what they need; closeLocation
     * is their hook for unregistering.
     */
    private class LocationAdapter implements LocationListener {

        @Override
        public void onLocationChanged(Location location) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) { }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        public void closeLocation() { }
    }
}
