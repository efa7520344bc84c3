/*
 * Response holder with two lists: unit charges under "charges" as UnitChargeInfo_Web, and funds
 * under "funds" as UnitFundInfo_Web. Either getter returns null when its key is absent from the
 * JSON.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UnitChargeInfo_Get {

    @SerializedName(PROPERTY_UNIT_CHARGES)
    private List<UnitChargeInfo_Web> unitChargesInfo;

    @SerializedName(PROPERTY_UNIT_FUND_INFO)
    private List<UnitFundInfo_Web> unitFundInfo;

    public List<UnitChargeInfo_Web> getUnitChargesInfo() {
        return unitChargesInfo;
    }

    public List<UnitFundInfo_Web> getUnitFundInfo() {
        return unitFundInfo;
    }

    private static final String PROPERTY_UNIT_CHARGES = "charges";
    private static final String PROPERTY_UNIT_FUND_INFO = "funds";
}
