package com.quatalor.app.service.webservice_domain;

import c.a.c.y.c_2;

public class APKInfo_Get {

    private static final String PROPERTY_INFO = "info";

    @c_2(PROPERTY_INFO)
    private APKInfo_Web apkInfo;

    public APKInfo_Get() {
    }

    public APKInfo_Web getAPKInfo() {
        return apkInfo;
    }
}
