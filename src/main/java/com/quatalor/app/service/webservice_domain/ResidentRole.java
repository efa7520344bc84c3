/*
 * Maps the server's numeric resident role codes to enum constants in both directions. Gson decodes
 * through the @SerializedName strings, getResidentRole converts a raw int, and toString gives the
 * code back. getDisplayingTitle turns a role into a localized label from string resources.
 */
package com.quatalor.app.service.webservice_domain;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import com.quatalor.app.old.R;

public enum ResidentRole {
    //region Enum Values

    @SerializedName("3")
    Tenant(3),
    @SerializedName("2")
    Occupant(2),
    @SerializedName("1")
    Landlord(1);

    private final int value;

    public int getValue() {
        return value;
    }

    //endregion

    //region Methods

    ResidentRole(int value) {
        this.value = value;
    }

    /**
     * Any code other than 1, 2 or 3 (for example 0 or -1) falls to Landlord, the same result as
     * code 1.
     */
    public static ResidentRole getResidentRole(int role) {
        switch (role) {
            case 2:
                return Occupant;
            case 3:
                return Tenant;
            case 1:
                return Landlord;
            default:
                return Landlord;
        }
    }

    public String getDisplayingTitle(Context context) {
        switch (this) {
            case Tenant:
                return context.getString(R.string.resident_role_tenant);
            case Landlord:
                return context.getString(R.string.resident_role_landlord);
            case Occupant:
            default:
                return context.getString(R.string.resident_role_occupant);
        }
    }

    /**
     * Returns the numeric code, not the constant name, so string concatenation yields "3" for
     * Tenant. Use name() when the identifier is needed.
     */
    @Override
    public String toString() {
        return String.valueOf(value);
    }

    //endregion


}
