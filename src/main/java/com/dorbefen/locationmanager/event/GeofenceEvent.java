/*
 * Turns a device geofencing event into a location tagged with the matched geofence and a
 * transition name.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.xms.g.location.Geofence;
import com.dorbefen.xms.g.location.GeofencingEvent;

/**
 * A geofence transition: the location carries the geofence's identifier, action and extras.
 */
public class GeofenceEvent {
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        int transition = event.getGeofenceTransition();
        // Only ENTER and EXIT are matched; any other transition value is labelled DWELL.
        String action = (transition == Geofence.getGEOFENCE_TRANSITION_ENTER()) ? "ENTER"
                : (transition == Geofence.getGEOFENCE_TRANSITION_EXIT()) ? "EXIT" : "DWELL";
        // Changes the location that was passed in, so the caller's object carries the geofence
        // data too.
        location.setGeofence(geofence.getIdentifier(), action, geofence.getExtras());
        this.location = location;
    }

    public TSLocation getLocation() {
        return location;
    }
}
