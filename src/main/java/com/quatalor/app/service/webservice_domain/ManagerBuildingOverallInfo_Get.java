/*
 * Wraps the building summary response: the object under the JSON key info is read into a
 * ManagerBuildingOverallInfo_Web and returned unchanged.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

public class ManagerBuildingOverallInfo_Get {

    private static final String PROPERTY_BUILDING_INFO = "info";

    @SerializedName(PROPERTY_BUILDING_INFO)
    private ManagerBuildingOverallInfo_Web buildingOverallInfo;

    public ManagerBuildingOverallInfo_Web getBuildingOverallInfo() {
        return buildingOverallInfo;
    }
}
