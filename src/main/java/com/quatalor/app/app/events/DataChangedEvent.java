/*
 * Field-less signal that AppPreferences posts when unread counts change.
 */
package com.quatalor.app.app.events;

public class DataChangedEvent {
    public DataChangedEvent() {
    }
}
