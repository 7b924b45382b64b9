/*
 * Gives the app one process-wide entry point to tracking, geofences, logs and upload. Getting the
 * instance opens the shared database, so later log lines also reach its log table. Geofence calls
 * write rows through GeofenceDAO before registering with the device's geofencing client. Removal
 * checks every identifier before deleting any. Sync runs on the shared cached thread pool: it
 * reads all stored locations, POSTs them inside the configured params, and deletes exactly those
 * rows only after a 2xx reply. TSLog's log upload uses the same pool and post helper.
 */
package com.dorbefen.locationmanager.adapter;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.data.sqlite.TSDatabase;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofencing.GeofenceBroadcastReceiver;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.locationmanager.settings.Config;
import com.dorbefen.xms.g.location.Geofence;
import com.dorbefen.xms.g.location.GeofencingClient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's entry point, one per process.
 */
public class BackgroundGeolocation {
    /**
     * Cached pool shared with TSLog.uploadLog; idle threads are reused and new ones are made on
     * demand, so sync and upload tasks don't wait for each other.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();
    /**
     * Guarded by the synchronized getInstance, and rebuilt when a call brings a different
     * application context.
     */
    private static BackgroundGeolocation instance;

    private final Context context;

    /**
     * Opening the TSDatabase singleton here is what makes TSDatabase.peek non-null, and TSLog
     * waits for that before writing entries to the log table.
     */
    private BackgroundGeolocation(Context context) {
        this.context = context;
        TSDatabase.getInstance(context);
        Config.startHelper(context);
    }

    public static synchronized BackgroundGeolocation getInstance(Context context) {
        // Always keyed on the application context, so passing an Activity neither holds on to it
        // nor makes a second instance.
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new BackgroundGeolocation(app);
        }
        return instance;
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * Success is reported right after the stop request to TrackingService; no outcome from the
     * service is waited on.
     */
    public void stop(TSCallback callback) {
        TrackingService.stop(context);
        callback.onSuccess();
    }

    /**
     * Only stores the schedulerEnabled flag in TSConfig.
     */
    public void startSchedule() {
        TSConfig.getInstance(context).setSchedulerEnabled(true);
    }

    public void stopSchedule() {
        TSConfig.getInstance(context).setSchedulerEnabled(false);
    }

    /**
     * Stores the motion state; each TSLocation built afterwards copies it into its is_moving
     * field.
     */
    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig.getInstance(context).setIsMoving(isMoving);
        callback.onSuccess();
    }

    /**
     * Same path as addGeofences, but with no callback to report to.
     */
    public void addGeofence(TSGeofence geofence) {
        registerGeofences(Collections.singletonList(geofence));
    }

    /**
     * callback.onSuccess runs as soon as registerGeofences returns.
     */
    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        registerGeofences(geofences);
        callback.onSuccess();
    }

    /**
     * Stores the geofences and registers them with the device for the transitions they notify on.
     */
    private void registerGeofences(List<TSGeofence> geofences) {
        // Each geofence is written to the table before the device registration below, and storing
        // an existing identifier replaces its row.
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        List<Geofence> fences = new ArrayList<>();
        for (TSGeofence geofence : geofences) {
            dao.store(geofence);
            // ORs one bit per enabled flag: with entry and dwell on, the mask is ENTER|DWELL, and
            // with every flag off it is 0.
            int transitions = (geofence.getNotifyOnEntry() ? Geofence.getGEOFENCE_TRANSITION_ENTER() : 0)
                    | (geofence.getNotifyOnExit() ? Geofence.getGEOFENCE_TRANSITION_EXIT() : 0)
                    | (geofence.getNotifyOnDwell() ? Geofence.getGEOFENCE_TRANSITION_DWELL() : 0);
            fences.add(new Geofence(geofence.getIdentifier(), transitions));
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses one PendingIntent for
        // GeofenceBroadcastReceiver. FLAG_MUTABLE lets the system fill in the transition extras
        // that GeofencingEvent.fromIntent reads.
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        GeofencingClient.getInstance(context).addGeofences(fences, pendingIntent);
        TSLog.logger.info("Geofences added: " + fences.size());
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        removeGeofences(Collections.singletonList(identifier), callback);
    }

    /**
     * Deletes and unregisters the geofences; an empty list means all of them.
     */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // An empty list expands to every stored identifier; with no rows stored, the call deletes
        // nothing and still reports success.
        if (identifiers.isEmpty()) {
            identifiers = dao.identifiers();
        }
        // Every identifier is checked before any is deleted, so one unknown identifier fails the
        // call and leaves every geofence in place.
        for (String identifier : identifiers) {
            if (dao.find(identifier) == null) {
                callback.onFailure("Geofence not found: " + identifier);
                return;
            }
        }
        for (String identifier : identifiers) {
            dao.delete(identifier);
        }
        // The device unregistration runs only after the rows are gone.
        GeofencingClient.getInstance(context).removeGeofences(identifiers);
        callback.onSuccess();
    }

    /**
     * Empties the whole log table on the calling thread.
     */
    public void destroyLog(TSCallback callback) {
        TSLog.destroyLog(context);
        callback.onSuccess();
    }

    /**
     * POSTs the stored locations with the params to the url; on success they are deleted.
     */
    public void sync(final TSSyncCallback callback) {
        // Runs on the shared pool, so the callback fires on a pool thread, not on the caller's.
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                TSConfig config = TSConfig.getInstance(context);
                String url = config.getUrl();
                // Checked first, so a missing url fails without touching the database.
                if (url.isEmpty()) {
                    callback.onFailure("No url to sync to");
                    return;
                }
                LocationDAO dao = LocationDAO.getInstance(context);
                // A snapshot of the rows at this moment; locations stored while the POST runs are
                // not in it, so the later delete leaves them.
                List<LocationModel> locations = dao.all();
                try {
                    JSONArray array = new JSONArray();
                    for (LocationModel location : locations) {
                        array.put(location.json);
                    }
                    // getParams parses a fresh copy on each load, so adding locations here never
                    // changes the stored params. An empty table still posts an empty array.
                    JSONObject body = config.getParams().put("locations", array);
                    int status = post(url, "application/json", body.toString());
                    // Integer division keeps only the status class: 200 and 204 give 2 and pass,
                    // while 304 gives 3 and 500 gives 5 and fail. On failure the rows are kept for
                    // the next sync.
                    if (status / 100 != 2) {
                        callback.onFailure("HTTP " + status);
                        return;
                    }
                } catch (IOException | JSONException e) {
                    callback.onFailure(e.toString());
                    return;
                }
                // Deleted only after a 2xx reply, and by id, so a failed upload removes no
                // location.
                dao.delete(locations);
                TSLog.logger.info("Synced " + locations.size() + " locations");
                callback.onSuccess(locations);
            }
        });
    }

    /**
     * POSTs the body to the url and returns the HTTP status.
     */
    public static int post(String url, String contentType, String body) throws IOException {
        // IOExceptions from connecting, writing or reading the status reach the caller, and the
        // finally block still disconnects.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The charset suffix matches the UTF-8 bytes written below.
            connection.setRequestProperty("Content-Type", contentType + "; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode waits for the reply's status line; the reply body is never read.
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
