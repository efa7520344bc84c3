/*
 * Lifecycle states of a unit charge, codes 0 to 4, matched by Gson through @SerializedName;
 * getDisplayingTitle gives each a localized label. Unlike the other enums in this package, it does
 * not override toString, so string conversion yields the constant name, not the code.
 */
package com.quatalor.app.service.webservice_domain;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import com.quatalor.app.old.R;

public enum UnitChargeStatus {

    //region Enum Values
    @SerializedName("0")
    DontAnnounced(0),

    @SerializedName("1")
    DontPaid(1),

    @SerializedName("2")
    Paid(2),

    @SerializedName("3")
    SettledByManager(3),

    @SerializedName("4")
    PaidAndSettledToManager(4);

    private final int value;
    //endregion


    //region Methods

    UnitChargeStatus(int value) {
        this.value = value;
    }

    public String getDisplayingTitle(Context context) {
        switch (this) {
            case DontAnnounced:
                return context.getString(R.string.unit_charge_status_dont_announced);
            case DontPaid:
                return context.getString(R.string.unit_charge_status_dont_paid);
            case Paid:
                return context.getString(R.string.unit_charge_status_paid);
            case SettledByManager:
                return context.getString(R.string.unit_charge_status_settled_by_manager);
            case PaidAndSettledToManager:
                return context.getString(R.string.unit_charge_status_paid_and_settled_to_manager);
        }
        // Every current constant has a case above, so this runs only for a constant added later
        // without one. The compiler requires a return here because the switch statement has no
        // default.
        return context.getString(R.string.unit_charge_status_paid_and_settled_to_manager);
    }
    //endregion

}
