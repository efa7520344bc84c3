/*
 * Wraps the manager list response: the array under managers is read into ManagerInfo_Web items,
 * left null if absent.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ManagerInfo_Get {

    private static final String PROPERTY_MANAGERS = "managers";

    @SerializedName(PROPERTY_MANAGERS)
    private List<ManagerInfo_Web> managersInfo;

    public List<ManagerInfo_Web> getManagersInfo() {
        return managersInfo;
    }
}
