/*
 * Per-building counters from the server: for units, incomes and expenses each, a count and the
 * latest id, all read as ints that default to 0. equals compares only buildingId. Two snapshots of
 * the same building with different counters are therefore equal, so List.contains or indexOf finds
 * a building's entry whatever its counts.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

public class BuildingsData_Web {

    private static final String PROPERTY_BUILDING_ID = "building_id";
    private static final String PROPERTY_UNITS_COUNT = "units_count";
    private static final String PROPERTY_UNITS_LATEST_ID = "units_latest_id";
    private static final String PROPERTY_INCOMES_COUNT = "incomes_count";
    private static final String PROPERTY_INCOMES_LATEST_ID = "incomes_latest_id";
    private static final String PROPERTY_EXPENSES_COUNT = "expenses_count";
    private static final String PROPERTY_EXPENSES_LATEST_ID = "expenses_latest_id";

    @SerializedName(PROPERTY_BUILDING_ID)
    private int buildingId;
    @SerializedName(PROPERTY_UNITS_COUNT)
    private int unitsCount;
    @SerializedName(PROPERTY_UNITS_LATEST_ID)
    private int unitsLatestId;
    @SerializedName(PROPERTY_INCOMES_COUNT)
    private int incomesCount;
    @SerializedName(PROPERTY_INCOMES_LATEST_ID)
    private int incomesLatestId;
    @SerializedName(PROPERTY_EXPENSES_COUNT)
    private int expensesCount;
    @SerializedName(PROPERTY_EXPENSES_LATEST_ID)
    private int expensesLatestId;

    public BuildingsData_Web() {
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof BuildingsData_Web)) {
            return false;
        } else {
            return ((BuildingsData_Web) obj).getBuildingId() == this.getBuildingId();
        }
    }

    public int getBuildingId() {
        return buildingId;
    }

    public int getExpensesCount() {
        return expensesCount;
    }

    public int getExpensesLatestId() {
        return expensesLatestId;
    }

    public int getIncomesCount() {
        return incomesCount;
    }

    public int getIncomesLatestId() {
        return incomesLatestId;
    }

    public int getUnitsCount() {
        return unitsCount;
    }

    public int getUnitsLatestId() {
        return unitsLatestId;
    }
}
