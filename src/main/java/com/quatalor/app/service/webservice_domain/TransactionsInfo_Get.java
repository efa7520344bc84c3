/*
 * Wrapper whose "transactions" array Gson turns into a list of TransactionsInfo_Web. The getter
 * returns null when the key is missing and the parsed list otherwise.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TransactionsInfo_Get {

    @SerializedName(PROPERTY_TRANSACTIONS)
    private List<TransactionsInfo_Web> transactionsInfo;

    private static final String PROPERTY_TRANSACTIONS = "transactions";

    public List<TransactionsInfo_Web> getTransactionsInfo() {
        return transactionsInfo;
    }
}
