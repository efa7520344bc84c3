/*
 * Wrapper whose "units" array Gson parses into a list of UnitInfo_Web; the getter returns null if
 * the key is absent.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UnitInfo_Get {

    @SerializedName(PROPERTY_UNITS)
    private List<UnitInfo_Web> unitsInfo;

    public List<UnitInfo_Web> getUnitsInfo() {
        return unitsInfo;
    }

    private static final String PROPERTY_UNITS = "units";
}
