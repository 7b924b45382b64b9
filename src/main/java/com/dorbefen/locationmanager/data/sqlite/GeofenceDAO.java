/*
 * Reads and writes the geofences table, one row per identifier, through the shared TSDatabase.
 * Rows are written field by field from a TSGeofence and read back through its Builder, so a read
 * applies the same validation as creation. Each getInstance call wraps the singleton database, so
 * DAO objects hold no state of their own.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceDAO {
    private final TSDatabase database;

    private GeofenceDAO(TSDatabase database) {
        this.database = database;
    }

    public static GeofenceDAO getInstance(Context context) {
        return new GeofenceDAO(TSDatabase.getInstance(context));
    }

    /**
     * Stores the geofence, in place of any with the same identifier.
     */
    public void store(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.getIdentifier());
        values.put("latitude", geofence.getLatitude());
        values.put("longitude", geofence.getLongitude());
        values.put("radius", geofence.getRadius());
        // Booleans are stored as the SQLite integers 1 and 0, which find turns back into booleans
        // with != 0.
        values.put("notifyOnEntry", geofence.getNotifyOnEntry());
        values.put("notifyOnExit", geofence.getNotifyOnExit());
        values.put("notifyOnDwell", geofence.getNotifyOnDwell());
        values.put("loiteringDelay", geofence.getLoiteringDelay());
        values.put("extras", geofence.getExtras().toString());
        // CONFLICT_REPLACE on the identifier primary key means storing an existing identifier
        // overwrites that row instead of failing.
        database.getWritableDatabase().insertWithOnConflict("geofences", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The stored geofence with this identifier, or null.
     */
    public TSGeofence find(String identifier) {
        // Matches on the primary key, so at most one row comes back.
        try (Cursor c = database.getReadableDatabase().query("geofences", null, "identifier = ?", new String[]{identifier}, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            // Rebuilding through the Builder revalidates the row: a stored geofence that fails
            // build, or extras that aren't valid JSON, becomes an IllegalStateException.
            return new TSGeofence.Builder()
                    .setIdentifier(c.getString(c.getColumnIndexOrThrow("identifier")))
                    .setLatitude(c.getDouble(c.getColumnIndexOrThrow("latitude")))
                    .setLongitude(c.getDouble(c.getColumnIndexOrThrow("longitude")))
                    .setRadius(c.getFloat(c.getColumnIndexOrThrow("radius")))
                    .setNotifyOnEntry(c.getInt(c.getColumnIndexOrThrow("notifyOnEntry")) != 0)
                    .setNotifyOnExit(c.getInt(c.getColumnIndexOrThrow("notifyOnExit")) != 0)
                    .setNotifyOnDwell(c.getInt(c.getColumnIndexOrThrow("notifyOnDwell")) != 0)
                    .setLoiteringDelay(c.getInt(c.getColumnIndexOrThrow("loiteringDelay")))
                    .setExtras(new JSONObject(c.getString(c.getColumnIndexOrThrow("extras"))))
                    .build();
        } catch (JSONException | TSGeofence.Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public List<String> identifiers() {
        List<String> result = new ArrayList<>();
        // There is no ORDER BY, so identifiers come back in whatever order SQLite returns them.
        try (Cursor c = database.getReadableDatabase().query("geofences", new String[]{"identifier"}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                result.add(c.getString(0));
            }
        }
        return result;
    }

    /**
     * Deleting an identifier that has no row changes nothing.
     */
    public void delete(String identifier) {
        database.getWritableDatabase().delete("geofences", "identifier = ?", new String[]{identifier});
    }
}
