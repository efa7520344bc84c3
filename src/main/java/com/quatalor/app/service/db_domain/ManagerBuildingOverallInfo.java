/*
 * Caches a manager's summary for one building: total debt as the server's string, the counts of
 * debtor and settled units, and the time it was stored. Each row points to a Buildings row through
 * the "building" foreign column, and foreignAutoRefresh makes ORMLite load that whole Buildings
 * object when this row is read. create copies the figures from a ManagerBuildingOverallInfo_Web
 * and then stamps lastUpdate with the device's current time. That time is when the copy was made,
 * not a server time.
 */
package com.quatalor.app.service.db_domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quatalor.app.service.webservice_domain.ManagerBuildingOverallInfo_Web;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * ORMLite class for manager building overall info (contain balance and settled and last update date)
 *
 */
@DatabaseTable(tableName = "manager_building_overall_info")
public class ManagerBuildingOverallInfo {

    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, columnName = "building")
    private Buildings building;
    @DatabaseField(canBeNull = false, columnName = "debt")
    private String debt;
    /**
     * The table's column is named debater_units while the field is debtorUnits, so a query by
     * column must use the column name.
     */
    @DatabaseField(canBeNull = false, columnName = "debater_units")
    private int debtorUnits;
    @DatabaseField(canBeNull = false, columnName = "settled_units")
    private int settledUnits;
    @DatabaseField(canBeNull = false, columnName = "last_update")
    private Date lastUpdate;

    public ManagerBuildingOverallInfo() {
    }

    public ManagerBuildingOverallInfo(final Buildings building,
                                      final String debt,
                                      final int debtorUnits,
                                      final int settledUnits) {
        this.building = building;
        this.debt = debt;
        this.debtorUnits = debtorUnits;
        this.settledUnits = settledUnits;
        // Calendar.getTime gives the current moment whatever the locale passed, so lastUpdate
        // marks when this object was built.
        this.lastUpdate = Calendar.getInstance(Locale.ENGLISH).getTime();
    }

    public static ManagerBuildingOverallInfo create(final Buildings building,
                                                    final ManagerBuildingOverallInfo_Web overallInfo) {
        return new ManagerBuildingOverallInfo(building,
                overallInfo.getDebt(),
                overallInfo.getDebtorUnits(),
                overallInfo.getSettledUnits());
    }

    public Buildings getBuilding() {
        return building;
    }

    public int getDebtorUnits() {
        return debtorUnits;
    }

    public String getDebt() {
        return debt;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public int getSettledUnits() {
        return settledUnits;
    }
}
