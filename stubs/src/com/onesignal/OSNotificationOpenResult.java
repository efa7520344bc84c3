/*
 * Only the notification; the SDK's result also carries the action.
 */
package com.onesignal;

/**
 * Stand-in for the push-notification SDK's opened-notification result (see OneSignal and the
 * README).
 */
public class OSNotificationOpenResult {

    public OSNotification notification;

    public OSNotificationOpenResult(OSNotification notification) {
        this.notification = notification;
    }
}
