/*
 * Gson holder for a reply whose "building" key holds one BuildingInfo_Web; it has the same shape
 * as BuildingInfo_Post.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

public class BuildingInfo_Get {

    private static final String PROPERTY_BUILDING = "building";

    @SerializedName(PROPERTY_BUILDING)
    private BuildingInfo_Web buildingInfo;

    public BuildingInfo_Get() {
    }

    public BuildingInfo_Web getBuildingInfo() {
        return buildingInfo;
    }
}
