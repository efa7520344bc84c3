/*
 * Wraps the expense list response: Gson reads the array under expenses into ExpenseInfo_Web items,
 * and the list stays null if the key is absent.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ExpenseInfo_Get {

    private static final String PROPERTY_EXPENSES = "expenses";

    @SerializedName(PROPERTY_EXPENSES)
    private List<ExpenseInfo_Web> expensesInfo;

    public List<ExpenseInfo_Web> getExpensesInfo() {
        return expensesInfo;
    }
}
