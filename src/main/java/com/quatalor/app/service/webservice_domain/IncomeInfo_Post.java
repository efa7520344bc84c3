/*
 * Wraps a single income returned under the JSON key income, handed back unchanged by the getter.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

public class IncomeInfo_Post {

    private static final String PROPERTY_INCOME = "income";

    @SerializedName(PROPERTY_INCOME)
    private IncomeInfo_Web incomeInfo;

    public IncomeInfo_Web getIncomeInfo() {
        return incomeInfo;
    }
}
