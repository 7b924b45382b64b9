// Stand-in for the device's location layer: a geofence as the device registers it.
package com.dorbefen.xms.g.location;

public class Geofence {
    public static int getGEOFENCE_TRANSITION_ENTER() { return 1; }
    public static int getGEOFENCE_TRANSITION_EXIT() { return 2; }
    public static int getGEOFENCE_TRANSITION_DWELL() { return 4; }

    private final String requestId;
    private final int transitionTypes;

    public Geofence(String requestId, int transitionTypes) {
        this.requestId = requestId;
        this.transitionTypes = transitionTypes;
    }

    public String getRequestId() { return requestId; }
    public int getTransitionTypes() { return transitionTypes; }
}
