/*
 * Building summary from the service: how many units are settled, how many are in debt, and the
 * debt as an unparsed string.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

public class ManagerBuildingOverallInfo_Web {

    private static final String PROPERTY_SETTLED_UNITS = "settled_units";
    /**
     * The key is spelled debator_units to match what the service sends; changing the spelling
     * would leave debtorUnits at 0.
     */
    private static final String PROPERTY_DEBTOR_UNITS = "debator_units";
    private static final String PROPERTY_DEBT = "debt";

    @SerializedName(PROPERTY_SETTLED_UNITS)
    private int settledUnits;
    @SerializedName(PROPERTY_DEBTOR_UNITS)
    private int debtorUnits;
    @SerializedName(PROPERTY_DEBT)
    private String debt;

    public int getDebtorUnits() {
        return debtorUnits;
    }

    public String getDebt() {
        return debt;
    }

    public int getSettledUnits() {
        return settledUnits;
    }
}
