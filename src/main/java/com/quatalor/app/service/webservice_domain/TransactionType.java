/*
 * Lists the ways a charge can be split, with server codes 0 to 3 matched by Gson through
 * @SerializedName. Each constant has a full and a short localized label. toString yields the
 * numeric code, so string concatenation produces "2" for BasedOnResidents rather than the constant
 * name.
 */
package com.quatalor.app.service.webservice_domain;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import com.quatalor.app.old.R;

public enum TransactionType {
    //region Enum Values

    @SerializedName("0")
    Equal(0),

    @SerializedName("1")
    BasedOnArea(1),

    @SerializedName("2")
    BasedOnResidents(2),

    @SerializedName("3")
    BasedOnParking(3);

    private final int value;

    //endregion


    //region Methods

    TransactionType(int value) {
        this.value = value;
    }

    public String getDisplayingTitle(Context context) {
        switch (this) {
            case BasedOnArea:
                return context.getString(R.string.transaction_type_based_on_area);
            case BasedOnResidents:
                return context.getString(R.string.transaction_type_based_on_residents);
            case BasedOnParking:
                return context.getString(R.string.transaction_type_based_on_parking);
            // Equal shares the default branch, so its label also covers any constant left out of
            // the switch.
            case Equal:
            default:
                return context.getString(R.string.transaction_type_equal);
        }
    }

    /**
     * Mirrors getDisplayingTitle using the _short resources; both switches must list the same
     * cases.
     */
    public String getDisplayingShortTitle(Context context) {
        switch (this) {
            case BasedOnArea:
                return context.getString(R.string.transaction_type_based_on_area_short);
            case BasedOnResidents:
                return context.getString(R.string.transaction_type_based_on_residents_short);
            case BasedOnParking:
                return context.getString(R.string.transaction_type_based_on_parking_short);
            case Equal:
            default:
                return context.getString(R.string.transaction_type_equal_short);
        }
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    //endregion


}
