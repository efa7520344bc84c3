package com.quatalor.app.service.webservice_domain;

import c.a.c.y.c_2;

public class BuildingInfo_Get {

    private static final String PROPERTY_BUILDING = "building";

    @c_2(PROPERTY_BUILDING)
    private BuildingInfo_Web buildingInfo;

    public BuildingInfo_Get() {
    }

    public BuildingInfo_Web getBuildingInfo() {
        return buildingInfo;
    }
}
