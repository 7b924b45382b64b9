// Stand-in for the device's geofencing: keeps what is registered and, as the device would,
// reports a transition to the PendingIntent of each geofence registered for it.
package com.dorbefen.xms.g.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    private static GeofencingClient instance;

    private final Context context;
    private final Map<String, Geofence> geofences = new LinkedHashMap<>();
    private final Map<String, PendingIntent> intents = new LinkedHashMap<>();

    private GeofencingClient(Context context) {
        this.context = context;
    }

    public static synchronized GeofencingClient getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new GeofencingClient(app);
        }
        return instance;
    }

    public synchronized void addGeofences(List<Geofence> list, PendingIntent pendingIntent) {
        for (Geofence geofence : list) {
            geofences.put(geofence.getRequestId(), geofence);
            intents.put(geofence.getRequestId(), pendingIntent);
        }
    }

    public synchronized void removeGeofences(List<String> requestIds) {
        for (String id : requestIds) {
            geofences.remove(id);
            intents.remove(id);
        }
    }

    /**
     * The device's side: a transition at the location for these ids. Sends each PendingIntent
     * with the ids that are registered for that transition.
     */
    public synchronized void reportTransition(int transition, Location location, String... requestIds) {
        Map<PendingIntent, ArrayList<String>> triggered = new LinkedHashMap<>();
        for (String id : requestIds) {
            Geofence geofence = geofences.get(id);
            if (geofence != null && (geofence.getTransitionTypes() & transition) != 0) {
                triggered.computeIfAbsent(intents.get(id), k -> new ArrayList<>()).add(id);
            }
        }
        for (Map.Entry<PendingIntent, ArrayList<String>> entry : triggered.entrySet()) {
            Intent fillIn = new Intent()
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                    .putStringArrayListExtra(GeofencingEvent.EXTRA_IDS, entry.getValue())
                    .putExtra(GeofencingEvent.EXTRA_LOCATION, location);
            try {
                entry.getKey().send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                intents.values().remove(entry.getKey());
            }
        }
    }
}
