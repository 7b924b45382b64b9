/*
 * Pairs a failure topic with its detail text; both fields are set once and never change.
 */
package com.dorbefen.locationmanager.event;

public class SettingsFailureEvent {
    public final String topic;
    public final String detail;

    public SettingsFailureEvent(String topic, String detail) {
        this.topic = topic;
        this.detail = detail;
    }
}
