/*
 * Keeps the library's settings as one JSON string in private SharedPreferences, laid over built-in
 * defaults on every read. Each getter calls load, which parses the defaults, copies the stored
 * keys over them and returns one value, so a getter always sees the latest write. Writes go
 * through updateWithJSONObject, which reloads, merges the changes and stores the whole object
 * under a static lock. getInstance makes a new instance on each call, so that lock, not the
 * instance, orders writers.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's settings: one JSON object kept in SharedPreferences over the defaults.
 */
public class TSConfig {
    private static final String PREFS_NAME = "TSConfig";
    private static final String PREFS_KEY = "config";
    /**
     * Any key missing from storage takes its value from here; for example, a stored
     * {"isMoving":true} reads back with isMoving true and url empty.
     */
    private static final String DEFAULTS = "{"
            + "\"enabled\":false,\"isMoving\":false,\"trackingMode\":1,\"schedulerEnabled\":false,"
            + "\"odometer\":0,\"persist\":true,\"maxDaysToPersist\":1,\"maxRecordsToPersist\":-1,"
            + "\"autoSync\":true,\"url\":\"\",\"params\":{}}";
    /**
     * Static because getInstance returns a new object each time; a per-instance lock would let two
     * writers both load, merge and overwrite each other.
     */
    private static final Object lock = new Object();

    private final SharedPreferences prefs;

    private TSConfig(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static TSConfig getInstance(Context context) {
        return new TSConfig(context.getApplicationContext());
    }

    private JSONObject load() {
        try {
            JSONObject json = new JSONObject(DEFAULTS);
            merge(json, new JSONObject(prefs.getString(PREFS_KEY, "{}")));
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Shallow merge: a top-level key in from replaces the whole value, so a stored params object
     * replaces the default params instead of merging inside it.
     */
    private static void merge(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            into.put(key, from.get(key));
        }
    }

    /**
     * Merges the given settings into the stored ones and persists them.
     */
    public void updateWithJSONObject(JSONObject changes) {
        synchronized (lock) {
            try {
                JSONObject json = load();
                merge(json, changes);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so a load right after sees the change.
                prefs.edit().putString(PREFS_KEY, json.toString()).apply();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Wraps one key as a change set, so the single-value setters share the locked
     * read-merge-write.
     */
    private void set(String key, Object value) {
        try {
            updateWithJSONObject(new JSONObject().put(key, value));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean getEnabled() { return load().optBoolean("enabled"); }
    public void setEnabled(boolean enabled) { set("enabled", enabled); }
    public boolean getIsMoving() { return load().optBoolean("isMoving"); }
    public void setIsMoving(boolean isMoving) { set("isMoving", isMoving); }
    public void setSchedulerEnabled(boolean enabled) { set("schedulerEnabled", enabled); }
    public int getTrackingMode() { return load().optInt("trackingMode"); }
    public void setTrackingMode(int trackingMode) { set("trackingMode", trackingMode); }
    public float getOdometer() { return (float) load().optDouble("odometer"); }
    public JSONObject getParams() { return load().optJSONObject("params"); }
    public boolean getPersist() { return load().optBoolean("persist"); }
    public int getMaxDaysToPersist() { return load().optInt("maxDaysToPersist"); }
    public int getMaxRecordsToPersist() { return load().optInt("maxRecordsToPersist"); }
    public boolean getAutoSync() { return load().optBoolean("autoSync"); }
    public String getUrl() { return load().optString("url"); }

    public boolean shouldPersist(TSLocation location) {
        return getPersist();
    }
}
