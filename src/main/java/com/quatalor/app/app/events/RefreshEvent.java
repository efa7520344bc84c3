/*
 * Field-less marker object; it carries no data, so only its type matters.
 */
package com.quatalor.app.app.events;

public class RefreshEvent {
    public RefreshEvent() {
    }
}
