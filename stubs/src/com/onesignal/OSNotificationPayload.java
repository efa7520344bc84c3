/*
 * Only additionalData, of the SDK payload's many fields.
 */
package com.onesignal;

import org.json.JSONObject;

/**
 * Stand-in for the push-notification SDK's notification content (see OneSignal and the README):
 * the data the notification carries.
 */
public class OSNotificationPayload {

    public JSONObject additionalData;

    public OSNotificationPayload(JSONObject additionalData) {
        this.additionalData = additionalData;
    }
}
