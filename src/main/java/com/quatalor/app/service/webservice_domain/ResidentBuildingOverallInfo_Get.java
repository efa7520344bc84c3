/*
 * Wrapper for a response whose single "info" object Gson parses into a
 * ResidentBuildingOverallInfo_Web; if the key is absent, the getter returns null.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

public class ResidentBuildingOverallInfo_Get {

    @SerializedName(PROPERTY_BUILDING_INFO)
    private ResidentBuildingOverallInfo_Web buildingOverallInfo;

    public ResidentBuildingOverallInfo_Web getBuildingOverallInfo() {
        return buildingOverallInfo;
    }

    private static final String PROPERTY_BUILDING_INFO = "info";
}
