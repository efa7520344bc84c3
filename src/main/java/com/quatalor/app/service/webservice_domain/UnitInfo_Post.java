/*
 * Holder for a single UnitInfo_Web read from the "unit" key, which its getter returns as stored.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

public class UnitInfo_Post {

    @SerializedName(PROPERTY_UNIT)
    private UnitInfo_Web unitInfo;

    public UnitInfo_Web getUnitInfo() {
        return unitInfo;
    }

    private static final String PROPERTY_UNIT = "unit";
}
