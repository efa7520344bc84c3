/*
 * Lists which units an action targets, mapping server codes 0 to 3 through @SerializedName. Each
 * constant has a long and a short localized label. The numeric code has no getter, so toString is
 * the only way this enum exposes it.
 */
package com.quatalor.app.service.webservice_domain;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import com.quatalor.app.old.R;

public enum TargetUnits {
    //region Enum Values

    @SerializedName("1")
    AllUnits(1),

    @SerializedName("2")
    NonEmptyUnits(2),

    @SerializedName("3")
    EmptyUnits(3),

    /**
     * Declared last, so its ordinal is 3, yet its code is 0. Anything that relies on ordinal()
     * instead of toString() would produce the wrong number for this constant.
     */
    @SerializedName("0")
    SpecificUnits(0);

    private final int value;

    //endregion

    //region Methods

    TargetUnits(int value) {
        this.value = value;
    }

    public String getDisplayingTitle(Context context ) {
        switch (this) {
            case NonEmptyUnits:
                return context.getString(R.string.target_units_type_non_empty_units);
            case EmptyUnits:
                return context.getString(R.string.target_units_type_empty_units);
            case SpecificUnits:
                return context.getString(R.string.target_units_type_specific_units);
            // AllUnits shares the default branch, so a constant added later without its own case
            // would show the all-units label.
            case AllUnits:
            default:
                return context.getString(R.string.target_units_type_all_units);
        }
    }

    /**
     * Uses the same case layout as getDisplayingTitle but with the _short resource variants. Keep
     * the two switches in step when adding a constant.
     */
    public String getDisplayingShortTitle(Context context ) {
        switch (this) {
            case NonEmptyUnits:
                return context.getString(R.string.target_units_type_non_empty_units_short);
            case EmptyUnits:
                return context.getString(R.string.target_units_type_empty_units_short);
            case SpecificUnits:
                return context.getString(R.string.target_units_type_specific_units_short);
            case AllUnits:
            default:
                return context.getString(R.string.target_units_type_all_units_short);
        }
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    //endregion
}
