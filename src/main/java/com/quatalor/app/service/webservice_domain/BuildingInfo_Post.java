/*
 * Has the same single "building" field as BuildingInfo_Get, and like it has only a getter, so its
 * content comes only from Gson parsing.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

public class BuildingInfo_Post {

    private static final String PROPERTY_BUILDING = "building";

    @SerializedName(PROPERTY_BUILDING)
    private BuildingInfo_Web buildingInfo;

    public BuildingInfo_Post() {
    }

    public BuildingInfo_Web getBuildingInfo() {
        return buildingInfo;
    }
}
