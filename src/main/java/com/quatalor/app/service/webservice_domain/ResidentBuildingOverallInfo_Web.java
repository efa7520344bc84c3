/*
 * Gson target for the building-wide figures nested under "info" in
 * ResidentBuildingOverallInfo_Get. Amount fields stay as the strings the server sent, while
 * belatedMonths and deadline are ints. No field has a setter, so nothing changes after parsing.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

public class ResidentBuildingOverallInfo_Web {

    @SerializedName(PROPERTY_TOTAL_FINE)
    private String totalFine;

    @SerializedName(PROPERTY_MONTH)
    private String month;

    @SerializedName(PROPERTY_TOTAL_CHARGE)
    private String totalCharge;

    @SerializedName(PROPERTY_DEBT)
    private String debt;

    @SerializedName(PROPERTY_CURRENT_CHARGE)
    private String currentCharge;

    /**
     * Primitive ints: a missing key or a JSON null leaves the field at 0, so a real 0 cannot be
     * told apart from an absent value.
     */
    @SerializedName(PROPERTY_BELATED_MONTHS)
    private int belatedMonths;

    @SerializedName(PROPERTY_DEADLINE)
    private int deadline;

    public int getBelatedMonths() {
        return belatedMonths;
    }

    public String getCurrentCharge() {
        return currentCharge;
    }

    public int getDeadline() {
        return deadline;
    }

    public String getDebt() {
        return debt;
    }

    public String getMonth() {
        return month;
    }

    public String getTotalCharge() {
        return totalCharge;
    }

    public String getTotalFine() {
        return totalFine;
    }

    /**
     * Several of these keys repeat those in PayInfo_Web ("total_fine", "month", "current_charge",
     * "deadline"). They are declared separately, so changing a key in one class does not affect
     * the other.
     */
    private static final String PROPERTY_TOTAL_FINE = "total_fine";
    private static final String PROPERTY_MONTH = "month";
    private static final String PROPERTY_TOTAL_CHARGE = "total_charge";
    private static final String PROPERTY_DEBT = "debt";
    private static final String PROPERTY_CURRENT_CHARGE = "current_charge";
    private static final String PROPERTY_BELATED_MONTHS = "belated_months";
    private static final String PROPERTY_DEADLINE = "deadline";
}
