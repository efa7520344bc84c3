/*
 * Wraps the per-building counter list under "data"; nothing initializes the list, so it is null
 * when the key is missing.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BuildingsData_Get {

    private static final String PROPERTY_DATA = "data";

    @SerializedName(PROPERTY_DATA)
    private List<BuildingsData_Web> buildingsData;

    public BuildingsData_Get() {
    }

    public List<BuildingsData_Web> getBuildingsData() {
        return buildingsData;
    }
}
