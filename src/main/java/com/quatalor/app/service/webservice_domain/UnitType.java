/*
 * Lists the unit categories, each with an integer code. The code serves as the Gson wire value,
 * through @SerializedName, and as the toString output used in request parameters.
 * getDisplayingTitle maps each category to its localized label.
 */
package com.quatalor.app.service.webservice_domain;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import com.quatalor.app.old.R;

public enum UnitType
{
    @SerializedName("1")Residential(1),
    @SerializedName("2")Administrative(2),
    @SerializedName("3")Commercial(3),
    @SerializedName("0")Other(0);

    private final int value;

    UnitType(int value)
    {
        this.value = value;
    }

    public String getDisplayingTitle(Context context)
    {
        switch (this)
        {
            case Residential:
                return context.getString(R.string.unit_type_residential);
            case Administrative:
                return context.getString(R.string.unit_type_administrative);
            case Commercial:
                return context.getString(R.string.unit_type_commercial);
            // The default branch covers Other.
            default:
                return context.getString(R.string.unit_type_other);
        }
    }

    /**
     * The result is the code as text, for example "1" for Residential; use name() to get the
     * constant name.
     */
    @Override
    public String toString()
    {
        return String.valueOf(value);
    }
}
