/*
 * Holds one immutable geofence: a center, a radius, the transitions to report, a loitering delay
 * and free-form extras. It can only be made through Builder, whose build rejects an empty
 * identifier, out-of-range or missing coordinates, and a radius not above zero. The nested
 * Exception shadows java.lang.Exception inside this class, so build's throws clause and
 * GeofenceDAO's catch refer to this checked type.
 */
package com.dorbefen.locationmanager.geofence;

import org.json.JSONObject;

public class TSGeofence {
    private final String identifier;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;
    /**
     * Kept by reference from the builder, so later changes to the caller's JSONObject show through
     * getExtras.
     */
    private final JSONObject extras;

    private TSGeofence(Builder b) {
        identifier = b.identifier;
        latitude = b.latitude;
        longitude = b.longitude;
        radius = b.radius;
        notifyOnEntry = b.notifyOnEntry;
        notifyOnExit = b.notifyOnExit;
        notifyOnDwell = b.notifyOnDwell;
        loiteringDelay = b.loiteringDelay;
        extras = b.extras;
    }

    public String getIdentifier() { return identifier; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public float getRadius() { return radius; }
    public boolean getNotifyOnEntry() { return notifyOnEntry; }
    public boolean getNotifyOnExit() { return notifyOnExit; }
    public boolean getNotifyOnDwell() { return notifyOnDwell; }
    public int getLoiteringDelay() { return loiteringDelay; }
    public JSONObject getExtras() { return extras; }

    public static class Builder {
        private String identifier;
        /**
         * NaN marks an unset coordinate, which the range checks in build reject.
         */
        private double latitude = Double.NaN;
        private double longitude = Double.NaN;
        /**
         * Defaults to 0, so a geofence built without setRadius fails build.
         */
        private float radius;
        private boolean notifyOnEntry;
        private boolean notifyOnExit;
        private boolean notifyOnDwell;
        private int loiteringDelay;
        /**
         * The default empty object keeps getExtras non-null for GeofenceDAO.store unless setExtras
         * is given null.
         */
        private JSONObject extras = new JSONObject();

        public Builder setIdentifier(String identifier) { this.identifier = identifier; return this; }
        public Builder setLatitude(double latitude) { this.latitude = latitude; return this; }
        public Builder setLongitude(double longitude) { this.longitude = longitude; return this; }
        public Builder setRadius(float radius) { this.radius = radius; return this; }
        public Builder setNotifyOnEntry(boolean notify) { this.notifyOnEntry = notify; return this; }
        public Builder setNotifyOnExit(boolean notify) { this.notifyOnExit = notify; return this; }
        public Builder setNotifyOnDwell(boolean notify) { this.notifyOnDwell = notify; return this; }
        public Builder setLoiteringDelay(int delay) { this.loiteringDelay = delay; return this; }
        public Builder setExtras(JSONObject extras) { this.extras = extras; return this; }

        /**
         * The checks run in order, so the first failing rule sets the message: a geofence with no
         * identifier reports that, even if its coordinates are also bad.
         */
        public TSGeofence build() throws Exception {
            if (identifier == null || identifier.isEmpty()) {
                throw new Exception("A geofence needs an identifier");
            }
            // Missing coordinates are NaN and fail these checks too.
            if (!(latitude >= -90 && latitude <= 90) || !(longitude >= -180 && longitude <= 180)) {
                throw new Exception("Geofence " + identifier + " has invalid coordinates: " + latitude + ", " + longitude);
            }
            // Written as a negation so that NaN is rejected along with 0 and negatives; a radius
            // of 0.5 passes.
            if (!(radius > 0)) {
                throw new Exception("Geofence " + identifier + " needs a radius above 0");
            }
            return new TSGeofence(this);
        }
    }

    /**
     * A checked exception, so callers of build must catch or declare it.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }
}
