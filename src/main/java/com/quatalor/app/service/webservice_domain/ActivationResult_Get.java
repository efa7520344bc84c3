package com.quatalor.app.service.webservice_domain;

import c.a.c.y.c_2;

public class ActivationResult_Get {

    private static final String PROPERTY_TOKEN = "token";

    @c_2(PROPERTY_TOKEN)
    private String token;

    public ActivationResult_Get() {
    }

    public String getToken() {
        return token;
    }
}
