/*
 * Login response for a unit resident carrying only a token string read from the key token; it is
 * null if that key is absent.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

public class LoginUnitResident_Post {

    private static final String PROPERTY_TOKEN = "token";

    @SerializedName(PROPERTY_TOKEN)
    private String token;

    public String getToken() {
        return token;
    }
}
