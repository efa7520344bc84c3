/*
 * Holds one payment summary that Gson reads from JSON. Gson fills each private field by reflection
 * from the snake_case key in its @SerializedName, and the class exposes only getters. Money-like
 * amounts stay as the strings the server sent, while deadline is a plain int.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

public class PayInfo_Web {


    @SerializedName(PROPERTY_WAGE)
    private String wage;

    @SerializedName(PROPERTY_PERCENT_FINES)
    private String percentFines;

    @SerializedName(PROPERTY_PAYABLE_VALUE)
    private String payableValue;

    @SerializedName(PROPERTY_CURRENT_CHARGE)
    private String currentCharge;

    @SerializedName(PROPERTY_TOTAL_FINE)
    private String totalFine;

    @SerializedName(PROPERTY_MONTH)
    private String month;

    @SerializedName(PROPERTY_BELATED_CHARGE)
    private String belatedCharge;

    /**
     * This is a primitive int, so a missing or null "deadline" key leaves it at 0. A missing key
     * for any of the String fields leaves that field null instead.
     */
    @SerializedName(PROPERTY_DEADLINE)
    private int deadline;

    @SerializedName(PROPERTY_REDIRECT)
    private String redirect;

    public String getBelatedCharge() {
        return belatedCharge;
    }

    public String getCurrentCharge() {
        return currentCharge;
    }

    public int getDeadline() {
        return deadline;
    }

    public String getMonth() {
        return month;
    }

    public String getPayableValue() {
        return payableValue;
    }

    public String getPercentFines() {
        return percentFines;
    }

    public String getRedirect() {
        return redirect;
    }

    public String getTotalFine() {
        return totalFine;
    }

    public String getWage() {
        return wage;
    }

    private static final String PROPERTY_WAGE = "wage";
    private static final String PROPERTY_PERCENT_FINES = "percent_fines";
    private static final String PROPERTY_PAYABLE_VALUE = "payable_value";
    private static final String PROPERTY_CURRENT_CHARGE = "current_charge";
    private static final String PROPERTY_TOTAL_FINE = "total_fine";
    private static final String PROPERTY_MONTH = "month";
    private static final String PROPERTY_BELATED_CHARGE = "belated_charge";
    private static final String PROPERTY_DEADLINE = "deadline";
    private static final String PROPERTY_REDIRECT = "redirect";
}
