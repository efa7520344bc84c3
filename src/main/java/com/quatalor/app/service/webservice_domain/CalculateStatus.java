/*
 * Calculation states read from the JSON strings "-1" to "3". toString gives back the same number
 * as text, so CalculatedNotAnnounced prints as "2" and NotCalculated as "-1".
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

public enum CalculateStatus {

    @SerializedName("-1") NotCalculated(-1),
    @SerializedName("0") InCalculatingQueue(0),
    @SerializedName("1") Calculating(1),
    @SerializedName("2") CalculatedNotAnnounced(2),
    @SerializedName("3") CalculatedAndAnnounced(3);

    private final int value;

    private CalculateStatus(final int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }
};
