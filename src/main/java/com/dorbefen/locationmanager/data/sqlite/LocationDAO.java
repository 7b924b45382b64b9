/*
 * Stores and reads recorded locations as JSON text rows in the locations table; sync reads them
 * all and then deletes them by id.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationDAO {
    private final TSDatabase database;

    private LocationDAO(TSDatabase database) {
        this.database = database;
    }

    public static LocationDAO getInstance(Context context) {
        return new LocationDAO(TSDatabase.getInstance(context));
    }

    public boolean persist(TSLocation location) {
        ContentValues values = new ContentValues();
        values.put("json", location.toString());
        // insert returns -1 on failure, so false means the row wasn't written.
        return database.getWritableDatabase().insert("locations", null, values) != -1;
    }

    /**
     * The stored locations, oldest first.
     */
    public List<LocationModel> all() {
        List<LocationModel> result = new ArrayList<>();
        // Ordered by the autoincrement id, which follows insertion order.
        try (Cursor c = database.getReadableDatabase().query("locations", new String[]{"id", "json"}, null, null, null, null, "id ASC")) {
            while (c.moveToNext()) {
                result.add(new LocationModel(c.getLong(0), new JSONObject(c.getString(1))));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    /**
     * One DELETE per id: ids already gone match nothing, and rows not in the list are left alone.
     */
    public void delete(List<LocationModel> locations) {
        SQLiteDatabase db = database.getWritableDatabase();
        for (LocationModel location : locations) {
            db.delete("locations", "id = ?", new String[]{String.valueOf(location.id)});
        }
    }
}
