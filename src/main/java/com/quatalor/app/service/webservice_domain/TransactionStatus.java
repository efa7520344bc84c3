/*
 * Status of a transaction as sent by the server: code 1 for WaitingPayment and code 9 for Settle,
 * read by Gson via @SerializedName. toString returns that code, and getDisplayingTitle returns a
 * localized label.
 */
package com.quatalor.app.service.webservice_domain;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import com.quatalor.app.old.R;

public enum TransactionStatus {
    //region Enum Values

    @SerializedName("1")
    WaitingPayment(1),

    /**
     * The codes are not contiguous, so a JSON value such as "5" matches no constant, and Gson's
     * enum adapter yields null for it.
     */
    @SerializedName("9")
    Settle(9);

    private final int value;

    //endregion


    //region Methods

    TransactionStatus(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    public String getDisplayingTitle(Context context ) {
        switch (this) {
            case WaitingPayment:
                return context.getString(R.string.transaction_status_waiting_payment);
            case Settle:
            default:
                return context.getString(R.string.transaction_status_settle);
        }
    }
    //endregion


}
