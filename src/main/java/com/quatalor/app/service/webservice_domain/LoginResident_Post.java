/*
 * Login response for a resident; Gson reads the building details under the key building into a
 * BuildingInfo_Web returned as is.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

public class LoginResident_Post {

    private static final String PROPERTY_BUILDING = "building";

    @SerializedName(PROPERTY_BUILDING)
    private BuildingInfo_Web building;

    public BuildingInfo_Web getBuilding() {
        return building;
    }
}
