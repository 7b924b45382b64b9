/*
 * Selection, arguments and ordering handed to the log table query; the defaults select every row.
 */
package com.dorbefen.locationmanager.data;

/**
 * Selects log entries.
 */
public class SQLQuery {
    public String selection = null;
    public String[] selectionArgs = null;
    public String orderBy = "id ASC";

    /**
     * The whole log, oldest first.
     */
    public static SQLQuery create() {
        return new SQLQuery();
    }
}
