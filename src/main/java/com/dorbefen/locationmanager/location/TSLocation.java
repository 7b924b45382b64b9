/*
 * Builds a location record as one JSON object at construction, from a platform Location, a
 * detected activity, the current settings and an optional provider state. The moving flag and
 * odometer are copied from TSConfig at that moment, so later setting changes don't alter an
 * existing record. setGeofence adds a geofence block afterwards, and toString gives the text that
 * LocationDAO stores.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.xms.g.location.DetectedActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location as the library records it: coords, activity, motion state, odometer and provider.
 */
public class TSLocation {
    /**
     * toJson returns this same object, so edits made through it show in toString and in what gets
     * stored.
     */
    private final JSONObject json = new JSONObject();

    public TSLocation(Context context, Location location, DetectedActivity activity) {
        this(context, location, activity, null);
    }

    public TSLocation(Context context, Location location, DetectedActivity activity, JSONObject provider) {
        TSConfig config = TSConfig.getInstance(context);
        // A new formatter per record keeps SimpleDateFormat, which isn't thread-safe, from being
        // shared; UTC plus the literal Z keeps the stamp independent of the device time zone.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // A fresh random uuid per record, so two records of the same fix still differ.
            json.put("uuid", UUID.randomUUID().toString());
            json.put("timestamp", iso.format(new Date(location.getTime())));
            json.put("coords", new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", location.getAccuracy())
                    .put("speed", location.getSpeed())
                    .put("heading", location.getBearing())
                    .put("altitude", location.getAltitude()));
            json.put("activity", new JSONObject()
                    .put("type", activity.getType())
                    .put("confidence", activity.getConfidence()));
            json.put("is_moving", config.getIsMoving());
            json.put("odometer", config.getOdometer());
            // With no provider, the key is left out entirely rather than set to null.
            if (provider != null) {
                json.put("provider", provider);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setGeofence(String identifier, String action, JSONObject extras) {
        try {
            // Replaces any earlier geofence block on this record.
            json.put("geofence", new JSONObject().put("identifier", identifier).put("action", action).put("extras", extras));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public JSONObject toJson() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
