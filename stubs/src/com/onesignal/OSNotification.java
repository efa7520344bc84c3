/*
 * Only the payload field; the SDK's notification has more.
 */
package com.onesignal;

/**
 * Stand-in for the push-notification SDK's notification (see OneSignal and the README).
 */
public class OSNotification {

    public OSNotificationPayload payload;

    public OSNotification(OSNotificationPayload payload) {
        this.payload = payload;
    }
}
