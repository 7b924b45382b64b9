/*
 * Handles the geofence broadcast that BackgroundGeolocation registers: it decodes the event from
 * the intent, creates a background task, and passes both to GeofenceHandler.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.xms.g.location.GeofencingEvent;

/**
 * Receives the device's geofence transitions and hands them to GeofenceHandler.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // The task is created before the handoff, and its id goes to GeofenceHandler along with
        // the event.
        int taskId = BackgroundTaskManager.getInstance().createBackgroundTask(context);
        new GeofenceHandler(context, event, taskId);
    }
}
