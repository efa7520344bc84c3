/*
 * Reads the single "token" string of an activation reply through Gson; no other fields are parsed.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

public class ActivationResult_Get {

    private static final String PROPERTY_TOKEN = "token";

    @SerializedName(PROPERTY_TOKEN)
    private String token;

    public ActivationResult_Get() {
    }

    public String getToken() {
        return token;
    }
}
