/*
 * Opens one SQLite file per process through a single-instance helper keyed on the application
 * context.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The library's database: the location, geofence and log tables.
 */
public class TSDatabase extends SQLiteOpenHelper {
    private static final String NAME = "tslocationmanager.db";
    private static final int VERSION = 1;
    /**
     * Set by getInstance; peek reads it without creating it, which lets logging skip the table
     * until the library has opened it.
     */
    private static TSDatabase instance;

    private final Context context;

    private TSDatabase(Context context) {
        super(context, NAME, null, VERSION);
        this.context = context;
    }

    public static synchronized TSDatabase getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Compares by reference with the application context, and a different context replaces the
        // helper.
        if (instance == null || instance.context != app) {
            instance = new TSDatabase(app);
        }
        return instance;
    }

    /**
     * The database once the library has set it up, else null.
     */
    public static synchronized TSDatabase peek() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE locations (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL)");
        db.execSQL("CREATE TABLE geofences (identifier TEXT PRIMARY KEY, latitude REAL, longitude REAL, radius REAL,"
                + " notifyOnEntry INTEGER, notifyOnExit INTEGER, notifyOnDwell INTEGER, loiteringDelay INTEGER, extras TEXT)");
        // Log timestamps are epoch milliseconds, which setMaxHistory compares against.
        db.execSQL("CREATE TABLE log (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, level TEXT, message TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
