/*
 * Holds the list of BuildingInfo_Web under "buildings"; the list stays null when the key is
 * absent.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BuildingsInfo_Get {

    private static final String PROPERTY_BUILDINGS = "buildings";

    @SerializedName(PROPERTY_BUILDINGS)
    private List<BuildingInfo_Web> buildingsInfo;

    public BuildingsInfo_Get() {
    }

    public List<BuildingInfo_Web> getBuildingsInfo() {
        return buildingsInfo;
    }
}
