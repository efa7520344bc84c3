/*
 * Wraps the income list response: Gson reads the array under incomes into IncomeInfo_Web items,
 * and the list stays null if the key is absent.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class IncomeInfo_Get {

    private static final String PROPERTY_INCOMES = "incomes";

    @SerializedName(PROPERTY_INCOMES)
    private List<IncomeInfo_Web> incomesInfo;

    public List<IncomeInfo_Web> getIncomesInfo() {
        return incomesInfo;
    }
}
