/*
 * Gson holder whose only field reads the "info" object of a reply into an APKInfo_Web.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

public class APKInfo_Get {

    private static final String PROPERTY_INFO = "info";

    @SerializedName(PROPERTY_INFO)
    private APKInfo_Web apkInfo;

    public APKInfo_Get() {
    }

    public APKInfo_Web getAPKInfo() {
        return apkInfo;
    }
}
