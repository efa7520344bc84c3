/*
 * Parses a "charges" list of ChargesInfo_Web and an "announced" flag. The list is null and the
 * flag false when their keys are missing.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChargesInfo_Get {

    private static final String PROPERTY_CHARGES = "charges";
    private static final String PROPERTY_ANNOUNCED = "announced";

    @SerializedName(PROPERTY_CHARGES)
    private List<ChargesInfo_Web> chargesInfo;
    @SerializedName(PROPERTY_ANNOUNCED)
    private boolean announced;

    public ChargesInfo_Get() {
    }

    public List<ChargesInfo_Web> getChargesInfo() {
        return chargesInfo;
    }

    public boolean isAnnounced() {
        return announced;
    }
}
