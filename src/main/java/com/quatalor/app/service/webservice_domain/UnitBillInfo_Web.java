/*
 * One bill line from the server, read by Gson. It has an int id; title, value and totalValue as
 * strings; a TransactionType for how the amount is split; and two boolean flags. Its key constants
 * are public so other code can reuse them.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

public class UnitBillInfo_Web {
    public static final String PROPERTY_EI = "ei";
    public static final String PROPERTY_ID = "unit_id";
    public static final String PROPERTY_TYPE = "type";
    public static final String PROPERTY_FIXED_CHARGE = "fixed_charge";
    public static final String PROPERTY_TITLE = "title";

    @SerializedName(PROPERTY_FIXED_CHARGE)
    private boolean fixedCharge;

    @SerializedName(PROPERTY_VALUE)
    private String value;

    @SerializedName(PROPERTY_ID)
    private int id;

    /**
     * Filled from the JSON key "ei", not "income"; a missing key leaves it false.
     */
    @SerializedName(PROPERTY_EI)
    private boolean income;

    @SerializedName(PROPERTY_TOTAL_VALUE)
    private String totalValue;

    @SerializedName(PROPERTY_TITLE)
    private String title;

    @SerializedName(PROPERTY_TYPE)
    private TransactionType type;

    public boolean isIncome() {
        return income;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getTotalValue() {
        return totalValue;
    }

    public TransactionType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public boolean isFixedCharge() {
        return fixedCharge;
    }

    public static final String PROPERTY_TOTAL_VALUE = "total_value";
    public static final String PROPERTY_VALUE = "value";
}
