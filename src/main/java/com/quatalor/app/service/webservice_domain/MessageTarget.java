/*
 * Message recipients as the service numbers them, 0 for units and 1 for support; Gson reads these
 * values through @SerializedName and toString writes the same digits back.
 */
package com.quatalor.app.service.webservice_domain;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import com.quatalor.app.old.R;

public enum MessageTarget {

    @SerializedName("0") Units(0),
    @SerializedName("1") Support(1),
    ;

    private final int value;

    MessageTarget(int value) {
        this.value = value;
    }

    public String getDisplayingTitle(Context context) {

        switch (this) {
            case Support:
                return context.getString(R.string.message_target_support);
            // Units and any target without its own case share the units label.
            case Units:
            default:
                return context.getString(R.string.message_target_units);
        }
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
