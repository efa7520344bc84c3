/*
 * Gson result of a subscription call, carrying a numeric user id and an activation code string. A
 * missing "user_id" leaves userId at 0, and a missing "activation_code" leaves the code null.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

public class SubscriptionResult_Get {

    @SerializedName(PROPERTY_USER_ID)
    private int userId;

    @SerializedName(PROPERTY_ACTIVATION_CODE)
    private String activationCode;

    public String getActivationCode() {
        return activationCode;
    }

    public int getUserId() {
        return userId;
    }

    private static final String PROPERTY_USER_ID = "user_id";
    private static final String PROPERTY_ACTIVATION_CODE = "activation_code";
}
