/*
 * Starts and stops a single Android location listener shared by all callers, and turns each fix
 * into a TSLocation. That TSLocation is stored when the config allows, posted on EventBus, and
 * handed to the start callback only once. start, changeTrackingMode and stop are synchronized on
 * the class, so the static listener field is replaced under one lock. Because start always removes
 * the previous listener first, at most one is registered. The TSConfig enabled flag follows these
 * calls: true after a successful start, false after stop.
 */
package com.dorbefen.locationmanager.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.permission.PermissionChecker;

import org.greenrobot.eventbus.EventBus;

/**
 * Location updates from Android's LocationManager: GPS in tracking mode 1, passive in mode 0.
 */
public class TrackingService {
    /**
     * Passed to onError when neither location permission is granted; start then returns before
     * touching the current listener or the enabled flag.
     */
    public static final int ERROR_PERMISSION_DENIED = 1;
    /**
     * The distance filter passed with this is 0, so only time throttles updates.
     */
    private static final long MIN_TIME_MS = 1000L;

    /**
     * The registered listener, or null when none; only the synchronized methods reach it, through
     * stopUpdates.
     */
    private static LocationListener listener;

    @SuppressLint("MissingPermission")
    public static synchronized void start(Context context, final TSLocationCallback callback) {
        final Context app = context.getApplicationContext();
        if (!PermissionChecker.getInstance().hasPermission(app)) {
            callback.onError(ERROR_PERMISSION_DENIED);
            return;
        }
        // Without this, a restart such as a mode change would leave two listeners, each storing
        // and posting every fix.
        stopUpdates(app);
        TSConfig config = TSConfig.getInstance(app);
        config.setEnabled(true);
        // Any mode other than 1 gives the passive provider; for example, mode 0 or 2 both mean
        // passive.
        String provider = (config.getTrackingMode() == 1) ? LocationManager.GPS_PROVIDER : LocationManager.PASSIVE_PROVIDER;
        TSLog.logger.info("Tracking started: " + provider);
        listener = new LocationListener() {
            // Kept per listener, so each start hands exactly one fix to its callback; later fixes
            // go only to storage and EventBus.
            private boolean first = true;

            @Override
            public void onLocationChanged(Location location) {
                TSLocation tsLocation = new TSLocation(app, location, ActivityRecognitionService.getMostProbableActivity(),
                        TSLocationManager.getInstance(app).getCurrentLocationProvider());
                if (TSConfig.getInstance(app).shouldPersist(tsLocation)) {
                    LocationDAO.getInstance(app).persist(tsLocation);
                }
                EventBus.getDefault().post(tsLocation);
                if (first) {
                    first = false;
                    callback.onLocation(tsLocation);
                }
            }
        };
        // Fixes are delivered on the main looper, so onLocationChanged runs on the main thread.
        locationManager(app).requestLocationUpdates(provider, MIN_TIME_MS, 0, listener, Looper.getMainLooper());
    }

    /**
     * The mode is saved before start reads it. Without permission the mode is still saved, but the
     * old listener keeps running.
     */
    public static synchronized void changeTrackingMode(Context context, int trackingMode, TSLocationCallback callback) {
        TSConfig.getInstance(context).setTrackingMode(trackingMode);
        start(context, callback);
    }

    public static synchronized void stop(Context context) {
        stopUpdates(context);
        TSConfig.getInstance(context).setEnabled(false);
        TSLog.logger.info("Tracking stopped");
    }

    private static void stopUpdates(Context context) {
        if (listener != null) {
            locationManager(context).removeUpdates(listener);
            listener = null;
        }
    }

    private static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
