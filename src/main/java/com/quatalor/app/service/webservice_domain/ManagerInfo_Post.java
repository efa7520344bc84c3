/*
 * Wraps one manager returned under the key manager, handed back unchanged by the getter.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

public class ManagerInfo_Post {

    private static final String PROPERTY_MANAGER = "manager";

    @SerializedName(PROPERTY_MANAGER)
    private ManagerInfo_Web managerInfo;

    public ManagerInfo_Web getManagerInfo() {
        return managerInfo;
    }
}
