/*
 * Caches a resident's summary for one building: debt, current month and charge, payment deadline,
 * months overdue and the fine and charge totals. Amounts are kept as the server's strings and no
 * arithmetic is done on them here. Only building, debt and lastUpdate are declared not-null. The
 * others may be empty, and the two int columns then read as 0. create copies every field from a
 * ResidentBuildingOverallInfo_Web, and the constructor stamps lastUpdate with the device time at
 * creation.
 */
package com.quatalor.app.service.db_domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quatalor.app.service.webservice_domain.ResidentBuildingOverallInfo_Web;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * ORMLite class for resident building overall info (contain debt, charge and fine details and last update date)
 *
 */
@DatabaseTable(tableName = "resident_building_overall_info")
public class ResidentBuildingOverallInfo {

    /**
     * foreignAutoRefresh makes ORMLite load the full Buildings row whenever this row is read, not
     * only its id.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, columnName = "building")
    private Buildings building;
    @DatabaseField(canBeNull = false, columnName = "debt")
    private String debt;
    @DatabaseField(columnName = "month")
    private String month;
    @DatabaseField(columnName = "current_charge")
    private String currentCharge;
    /**
     * Stored as a plain int with no unit or date type; this class does no conversion.
     */
    @DatabaseField(columnName = "deadline")
    private int deadline;
    @DatabaseField(columnName = "belated_months")
    private int belatedMonths;
    @DatabaseField(columnName = "total_fine")
    private String totalFine;
    @DatabaseField(columnName = "total_charge")
    private String totalCharge;
    @DatabaseField(canBeNull = false, columnName = "last_update")
    private Date lastUpdate;

    public ResidentBuildingOverallInfo() {
    }

    /**
     * Several String parameters sit in a row, so swapping two arguments in a call still compiles
     * and silently stores values in the wrong columns; create relies on this exact order.
     */
    public ResidentBuildingOverallInfo(final Buildings building,
                                       final String debt,
                                       final String month,
                                       final String currentCharge,
                                       final int deadline,
                                       final int belatedMonths,
                                       final String totalFine,
                                       final String totalCharge) {
        this.building = building;
        this.debt = debt;
        this.month = month;
        this.currentCharge = currentCharge;
        this.deadline = deadline;
        this.belatedMonths = belatedMonths;
        this.totalFine = totalFine;
        this.totalCharge = totalCharge;
        // Set here rather than taken from the server, so lastUpdate tells when the local copy was
        // made.
        this.lastUpdate = Calendar.getInstance(Locale.ENGLISH).getTime();
    }

    /**
     * Arguments follow the constructor's order of debt, month, current charge, deadline, belated
     * months, total fine and total charge.
     */
    public static ResidentBuildingOverallInfo create(final Buildings building,
                                                     final ResidentBuildingOverallInfo_Web overallInfo) {
        return new ResidentBuildingOverallInfo(building,
                overallInfo.getDebt(),
                overallInfo.getMonth(),
                overallInfo.getCurrentCharge(),
                overallInfo.getDeadline(),
                overallInfo.getBelatedMonths(),
                overallInfo.getTotalFine(),
                overallInfo.getTotalCharge());
    }

    public int getBelatedMonths() {
        return belatedMonths;
    }

    public Buildings getBuilding() {
        return building;
    }

    public String getCurrentCharge() {
        return currentCharge;
    }

    public int getDeadline() {
        return deadline;
    }

    public String getDebt() {
        return debt;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public String getMonth() {
        return month;
    }

    public String getTotalCharge() {
        return totalCharge;
    }

    public String getTotalFine() {
        return totalFine;
    }
}
