/*
 * Writes library log lines to logcat and, once the database has been opened, to its log table.
 * Logger's methods map each level to a numeric rank and a logcat priority, and log drops anything
 * ranked above the current level. The table can be trimmed by age, emptied, or read back as plain
 * text and POSTed on BackgroundGeolocation's shared thread pool with its post helper. The static
 * string helpers only format text for messages and write nothing.
 */
package com.dorbefen.locationmanager.logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.data.sqlite.TSDatabase;

import java.io.IOException;

/**
 * The library's log: to logcat and, once the database is set up, to its log table.
 */
public class TSLog {
    public static final String TAG = "TSLocationManager";
    /**
     * Lower numbers are more severe; a line is kept when its rank is at most logLevel.
     */
    public static final int LOG_LEVEL_ERROR = 1;
    public static final int LOG_LEVEL_WARNING = 2;
    public static final int LOG_LEVEL_INFO = 3;
    public static final int LOG_LEVEL_DEBUG = 4;
    public static final int LOG_LEVEL_VERBOSE = 5;
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final String BOX_LINE = "═══════════════════════════════════════════════\n";

    public static final Logger logger = new Logger();
    /**
     * Volatile, so a level set on one thread is seen by loggers on other threads; the default,
     * VERBOSE, keeps every level.
     */
    private static volatile int logLevel = LOG_LEVEL_VERBOSE;

    public static class Logger {
        public void error(String message) { log(LOG_LEVEL_ERROR, Log.ERROR, "ERROR", message, null); }
        public void error(String message, Throwable t) { log(LOG_LEVEL_ERROR, Log.ERROR, "ERROR", message, t); }
        public void warn(String message) { log(LOG_LEVEL_WARNING, Log.WARN, "WARN", message, null); }
        public void info(String message) { log(LOG_LEVEL_INFO, Log.INFO, "INFO", message, null); }
        public void debug(String message) { log(LOG_LEVEL_DEBUG, Log.DEBUG, "DEBUG", message, null); }
    }

    private static void log(int level, int priority, String levelName, String message, Throwable t) {
        // After setLogLevel(LOG_LEVEL_WARNING), for example, info (3) and debug (4) are dropped,
        // while warn (2) and error (1) go through.
        if (level > logLevel) {
            return;
        }
        if (t != null) {
            // The stack trace is appended before either output, so logcat and the table hold the
            // same text.
            message = message + "\n" + Log.getStackTraceString(t);
        }
        Log.println(priority, TAG, message);
        // peek never creates the database, so lines logged before any TSDatabase.getInstance call
        // reach logcat only.
        TSDatabase database = TSDatabase.peek();
        if (database != null) {
            ContentValues values = new ContentValues();
            values.put("timestamp", System.currentTimeMillis());
            values.put("level", levelName);
            values.put("message", message);
            database.getWritableDatabase().insert("log", null, values);
        }
    }

    public static String header(String title) {
        // Gives a boxed title: a top border, the title row and a divider, each ending in a
        // newline; boxRow adds the rows beneath it.
        return "\n╔" + BOX_LINE + "║ " + title + "\n╠" + BOX_LINE;
    }

    public static String boxRow(String text) {
        return "║ " + text + "\n";
    }

    public static String warn(String text) {
        // Only prefixes the text; unlike Logger.warn, it logs nothing.
        return "⚠️  " + text;
    }

    public static String error(String text) {
        return "‼️  " + text;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /**
     * Drops log entries older than the given number of days.
     */
    public static void setMaxHistory(int days) {
        TSDatabase database = TSDatabase.peek();
        if (database != null) {
            // DAY_MS is a long, so days is widened before multiplying and large values don't
            // overflow an int. With days set to 1, entries older than 86,400,000 ms before now are
            // deleted; with 0, everything older than this moment is deleted.
            String oldest = String.valueOf(System.currentTimeMillis() - days * DAY_MS);
            database.getWritableDatabase().delete("log", "timestamp < ?", new String[]{oldest});
        }
    }

    public static void destroyLog(Context context) {
        // Unlike setMaxHistory, this opens the database if needed, so the table is always emptied.
        TSDatabase.getInstance(context).getWritableDatabase().delete("log", null, null);
    }

    /**
     * POSTs the selected log entries as text to the url.
     */
    public static void uploadLog(final Context context, final String url, final SQLQuery query, final TSCallback callback) {
        BackgroundGeolocation.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Each entry becomes one line: epoch milliseconds, level and message, separated by
                // spaces.
                StringBuilder body = new StringBuilder();
                SQLiteDatabase db = TSDatabase.getInstance(context).getReadableDatabase();
                // The query's fields go straight into the table query, so SQLQuery.create selects
                // every entry, oldest id first.
                try (Cursor c = db.query("log", new String[]{"timestamp", "level", "message"}, query.selection, query.selectionArgs, null, null, query.orderBy)) {
                    while (c.moveToNext()) {
                        body.append(c.getLong(0)).append(' ').append(c.getString(1)).append(' ').append(c.getString(2)).append('\n');
                    }
                }
                try {
                    // Same 2xx rule as sync: 200 to 299 succeed, and anything else reports HTTP
                    // with the code. The log entries are kept either way.
                    int status = BackgroundGeolocation.post(url, "text/plain", body.toString());
                    if (status / 100 == 2) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure("HTTP " + status);
                    }
                } catch (IOException e) {
                    callback.onFailure(e.toString());
                }
            }
        });
    }
}
