/*
 * Wraps a single expense returned under the JSON key expense, handed back unchanged by the getter.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

public class ExpenseInfo_Post {

    private static final String PROPERTY_EXPENSE = "expense";

    @SerializedName(PROPERTY_EXPENSE)
    private ExpenseInfo_Web expenseInfo;

    public ExpenseInfo_Web getExpenseInfo() {
        return expenseInfo;
    }
}
