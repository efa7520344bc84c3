/*
 * Lists the three kinds of change an event can report.
 */
package com.quatalor.app.app.events;

public enum ActionType {
    Add,
    Edit,
    Delete,
}
