package com.quatalor.app.service.webservice_domain;

import c.a.c.y.c_2;

import java.util.List;

public class BuildingsData_Get {

    private static final String PROPERTY_DATA = "data";

    @c_2(PROPERTY_DATA)
    private List<BuildingsData_Web> buildingsData;

    public BuildingsData_Get() {
    }

    public List<BuildingsData_Web> getBuildingsData() {
        return buildingsData;
    }
}
