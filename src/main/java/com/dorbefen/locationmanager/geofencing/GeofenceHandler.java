/*
 * Handles one geofencing event as soon as the object is built. It logs the transition and the
 * triggering geofences, then adds odometer, battery and motion extras to the triggering location
 * and posts it on the default EventBus. For each triggering geofence found in the geofence store,
 * it builds a GeofenceEvent, persists that event's location and posts the event. Persistence
 * either goes to a PersistEvent subscriber or to the location store, with an optional sync after
 * it. The background task named by taskId is stopped one second after the handling ends. With auto
 * sync on, that stop waits for the sync callback.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.permission.PermissionChecker;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;
import com.dorbefen.xms.g.location.Geofence;
import com.dorbefen.xms.g.location.GeofencingEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Handler for GeofencingEvent
 */
public class GeofenceHandler {
    public static String TAG = Application.decrypt("");

    private final Context context;
    /**
     * Id of the background task given to BackgroundTaskManager.stopBackgroundTask. The stop is
     * always delayed, never done at once.
     */
    private final int taskId;

    /**
     * All the work runs from the constructor. Both fields must be set before handleGeofenceEvent,
     * because scheduleStop and persistLocation read them.
     */
    public GeofenceHandler(Context context, GeofencingEvent event, int taskId) {
        this.taskId = taskId;
        this.context = context;

        handleGeofenceEvent(event);
    }

    /**
     * Stops the background task after the given delay.
     */
    private void scheduleStop(long delay) {
        // A Handler on the main looper runs the stop on the main thread after delay milliseconds,
        // whatever thread calls this. Each call posts its own runnable, so one event with several
        // geofences schedules several stops.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(TAG + Application.decrypt(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, delay);
    }
    /**
     * Copies the odometer and the battery state from its sticky broadcast into the location's extras.
     */
    private void addLocationExtras(Location location) {
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);

        // A location with no extras gets a new bundle, which setExtras at the end attaches.
        // handleGeofenceEvent relies on this when it later writes into location.getExtras().
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(Application.decrypt(""), Application.decrypt(""));
        extras.putFloat(Application.decrypt(""), config.getOdometer());
        // Read the current sticky broadcast without registering a receiver
        Intent intent = context.registerReceiver(null, new IntentFilter(Application.decrypt("")));
        if (intent != null) {
            // The level extra is divided by the scale extra as a float. For example, level 45 with
            // scale 100 stores 0.45.
            float batteryLevel = intent.getIntExtra(Application.decrypt(""), -1) / (float) intent.getIntExtra(Application.decrypt(""), -1);
            extras.putFloat(Application.decrypt(""), batteryLevel);
            int status = intent.getIntExtra(Application.decrypt(""), -1);
            // Both the charging status and the full status count as charging.
            boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL);

            extras.putBoolean(Application.decrypt(""), isCharging);
        }
        location.setExtras(extras);
    }

    private void persistLocation(TSLocation tsLocation) {
        TSConfig config = TSConfig.getInstance(context);

        // A location that config rejects is not stored, but the task stop is still scheduled.
        if (!config.shouldPersist(tsLocation)) {
            scheduleStop(1000);
            return;
        }

        // When a PersistEvent subscriber is registered, storage is left to it. The event is posted
        // only if the permission check passes; otherwise a warning is logged. Both cases fall
        // through to the final scheduleStop.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            // A subscriber exists: hand the location to it.
            if (PermissionChecker.getInstance().hasPermission(context)) {
                EventBus.getDefault().post(new PersistEvent(context, tsLocation, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.decrypt("")));
            }
        } else  {
            // No subscriber for PersistEvent: persist it here.
            if (config.getMaxDaysToPersist() == 0 || !config.getPersist()) {
                scheduleStop(1000);
                return;
            }

            // A successful insert returns early and skips the final scheduleStop. With autoSync
            // on, the stop is scheduled from either sync callback, so the task stays alive until
            // the sync ends.
            if (LocationDAO.getInstance(context).persist(tsLocation)) {
                if (config.getAutoSync()) {
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override
                        public void onSuccess(List<LocationModel> locations) {
                            scheduleStop(1000);
                        }
                        @Override
                        public void onFailure(String error) {
                            scheduleStop(1000);
                        }
                    });
                } else {
                    scheduleStop(1000);
                }
                return;
            } else {
                // A failed insert is only logged; the stop at the end of the method still runs.
                TSLog.logger.error(TSLog.error(Application.decrypt("") + tsLocation));
            }
        }
        scheduleStop(1000);
    }

    private void handleGeofenceEvent(GeofencingEvent event) {
        String action = "";
        String transitionName = Application.decrypt("");
        // A transition that is not enter, exit or dwell leaves action empty and transitionName at
        // its first value.
        int transition = event.getGeofenceTransition();
        if (transition == Geofence.getGEOFENCE_TRANSITION_ENTER()) {
            action = Application.decrypt("");
            transitionName = Application.decrypt("");
        } else if (transition == Geofence.getGEOFENCE_TRANSITION_EXIT()) {
            action = Application.decrypt("");
            transitionName = Application.decrypt("");
        } else if (transition == Geofence.getGEOFENCE_TRANSITION_DWELL()) {
            action = Application.decrypt("");
            transitionName = Application.decrypt("");
        }
        TSMediaPlayer.getInstance().debug(context, action);

        StringBuilder out = new StringBuilder();
        out.append(TSLog.header(Application.decrypt("") + transitionName));
        for (Geofence g : event.getTriggeringGeofences()) {
            out.append(TSLog.boxRow(g.getRequestId()));
        }
        out.append(Application.decrypt(""));
        TSLog.logger.info(out.toString());

        // Extract location from event.
        Location location = event.getTriggeringLocation();
        // Must run before the later getExtras call, which expects a non-null bundle.
        addLocationExtras(location);

        EventBus eventBus             = EventBus.getDefault();
        TSConfig config               = TSConfig.getInstance(context);
        GeofenceDAO geofenceDAO       = GeofenceDAO.getInstance(context);
        TSLocationManager locMgr      = TSLocationManager.getInstance(context);

        Bundle extras = location.getExtras();
        // Motion state and odometer are written on top of the extras from addLocationExtras, so
        // the odometer value is set a second time here.
        extras.putBoolean(Application.decrypt(""), config.getIsMoving());
        extras.putFloat(Application.decrypt(""), config.getOdometer());
        // This location is posted with the current location provider. The per-geofence TSLocation
        // below is built without a provider argument.
        eventBus.post(new TSLocation(context, location, ActivityRecognitionService.getMostProbableActivity(), locMgr.getCurrentLocationProvider()));

        boolean persisted = false;
        for (Geofence g : event.getTriggeringGeofences()) {
            // With maxRecordsToPersist at zero, every geofence is skipped. No GeofenceEvent is
            // posted, persisted stays false, and the stop comes from the check after the loop.
            if (config.getMaxRecordsToPersist() == 0) {
                continue;
            }
            TSGeofence tsGeofence = geofenceDAO.find(g.getRequestId());
            // A geofence id missing from the store is logged and skipped, with no event posted for
            // it.
            if (tsGeofence == null) {
                TSLog.logger.error(Application.decrypt("") + g.getRequestId());
                continue;
            }

            TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getMostProbableActivity());
            GeofenceEvent geofenceEvent = new GeofenceEvent(event, tsGeofence, tsLocation);
            // The location is persisted before the event is posted. Setting persisted leaves the
            // stop to persistLocation, not to the check after the loop.
            persistLocation(geofenceEvent.getLocation());
            persisted = true;
            eventBus.post(geofenceEvent);
        }
        if (!persisted) {
            scheduleStop(1000);
        }
    }
}
