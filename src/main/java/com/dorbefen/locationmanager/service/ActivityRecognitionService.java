/*
 * Holds the activity that TrackingService attaches to each new location.
 */
package com.dorbefen.locationmanager.service;

import com.dorbefen.xms.g.location.DetectedActivity;

/**
 * The last activity the device reported. Activity recognition is not part of this library,
 * so until one is reported it is UNKNOWN.
 */
public class ActivityRecognitionService {
    /**
     * volatile, so a value written on one thread is seen by readers on others, such as the
     * location listener.
     */
    private static volatile DetectedActivity mostProbableActivity = new DetectedActivity(DetectedActivity.getUNKNOWN(), 100);

    public static DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }
}
