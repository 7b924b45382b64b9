// Stand-in for the device's location layer: a geofence transition read from the intent that GeofencingClient sends.
package com.dorbefen.xms.g.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    static final String EXTRA_TRANSITION = "com.dorbefen.xms.g.location.TRANSITION";
    static final String EXTRA_IDS = "com.dorbefen.xms.g.location.IDS";
    static final String EXTRA_LOCATION = "com.dorbefen.xms.g.location.LOCATION";

    private final int transition;
    private final List<Geofence> triggeringGeofences = new ArrayList<>();
    private final Location triggeringLocation;

    private GeofencingEvent(Intent intent) {
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        for (String id : intent.getStringArrayListExtra(EXTRA_IDS)) {
            triggeringGeofences.add(new Geofence(id, transition));
        }
        triggeringLocation = intent.getParcelableExtra(EXTRA_LOCATION, Location.class);
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return intent.hasExtra(EXTRA_IDS) ? new GeofencingEvent(intent) : null;
    }

    public int getGeofenceTransition() { return transition; }
    public List<Geofence> getTriggeringGeofences() { return triggeringGeofences; }
    public Location getTriggeringLocation() { return triggeringLocation; }
}
