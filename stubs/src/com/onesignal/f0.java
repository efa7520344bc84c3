package com.onesignal;

import org.json.JSONObject;

/**
 * Stand-in for the push-notification SDK's notification (see m0 and the README): e is the data
 * the notification carries.
 */
public class f0 {

    public JSONObject e;

    public f0(JSONObject data) {
        e = data;
    }
}
