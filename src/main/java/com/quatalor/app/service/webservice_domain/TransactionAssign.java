/*
 * Two-value enum saying whether a transaction is assigned to the landlord (code 0) or the tenant
 * (code 1). Gson reads it through @SerializedName, and getDisplayingTitle picks the localized
 * label, falling back to the landlord label.
 */
package com.quatalor.app.service.webservice_domain;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import com.quatalor.app.old.R;

public enum TransactionAssign {

    //region Enum Values
    @SerializedName("0")
    Landlord(0),

    @SerializedName("1")
    Tenant(1);

    private final int value;
    //endregion


    //region Methods

    TransactionAssign(int value) {
        this.value = value;
    }


    public String getDisplayingTitle(Context context ) {
        switch (this) {
            case Tenant:
                return context.getString(R.string.transaction_assign_tenant);
            case Landlord:
            default:
                return context.getString(R.string.transaction_assign_landlord);
        }
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    //endregion
}
