/*
 * Manager roles keyed by the numbers the service uses: Gson maps the JSON values 0, 4 and 5 to the
 * constants through @SerializedName, and toString writes the same digits back for request
 * parameters. getDisplayingTitle picks a localized label from the app resources.
 */
package com.quatalor.app.service.webservice_domain;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import com.quatalor.app.old.R;

public enum ManagerRole {

    @SerializedName("0") Manager(0),
    @SerializedName("4") Accountant(4),
    @SerializedName("5") Observer(5),
    ;

    private final int value;

    ManagerRole(int value) {
        this.value = value;
    }

    public String getDisplayingTitle(Context context) {

        switch (this) {
            case Manager:
                return context.getString(R.string.manager_role_manager);
            case Accountant:
                return context.getString(R.string.manager_role_accountant);
            // Observer lands here, so any role without its own case shows the observer label.
            default:
                return context.getString(R.string.manager_role_observer);
        }
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
