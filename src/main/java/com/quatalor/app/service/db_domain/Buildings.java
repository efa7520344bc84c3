/*
 * Stores one building the user is linked to as a row of the "buildings" table, keeping the
 * server's full record as a JSON string in the info column. The main constructor fills every
 * column from a BuildingInfo_Web and serializes it with the shared BackendService Gson. Rows read
 * by ORMLite go through the no-arg constructor instead, so the parsed record is rebuilt from info
 * the first time getBuildingId, getCode or isFixedCharge needs it. The resident role and unit
 * columns start empty and are filled only through their setters.
 */
package com.quatalor.app.service.db_domain;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quatalor.app.data.BackendService;
import com.quatalor.app.util.AppPreferences;
import com.quatalor.app.service.webservice_domain.BuildingInfo_Web;
import com.quatalor.app.service.webservice_domain.ResidentRole;

@DatabaseTable(tableName = "buildings")
public class Buildings {

	@DatabaseField(canBeNull = false, columnName = "id", id = true)
	private String id;
	@DatabaseField(canBeNull = false, columnName = "title")
	private String title;
	@DatabaseField(canBeNull = false, columnName = "info")
	private String info;
    @DatabaseField(canBeNull = false, columnName = "token")
    private String token;
	@DatabaseField(canBeNull = false, columnName = "is_default")
	private boolean isDefault;
    @DatabaseField(canBeNull = false, columnName = "is_manager")
    private boolean isManager;
	/**
	 * Nullable column; getResidentRole reads a null here as Tenant, so a row whose role was never
	 * set still reports a role.
	 */
	@DatabaseField(columnName = "resident_role")
	private ResidentRole residentRole;
    @DatabaseField(columnName = "resident_unit_id")
    private Integer residentUnitId;
    @DatabaseField(columnName = "resident_unit_title")
    private String residentUnitTitle;

    /**
     * Not a column, so it is never stored; it only caches the parsed form of info and is null on
     * rows built by ORMLite until loadBuildingInfo runs.
     */
    private BuildingInfo_Web buildingInfo;

	// ORMLite needs a no-arg constructor
	public Buildings() {
        buildingInfo = null;
	}

    /**
     * With manager true the id is the server building id as text, so id 57 gives "57". isDefault
     * starts false and the three resident fields start null. Because info holds the JSON of
     * buildingInfo, the record survives a reload from the database.
     */
    public Buildings(final Context context, final BuildingInfo_Web buildingInfo, final String token, final boolean manager) {

        // Resident rows get local ids ("r1", "r2", ...) that can't meet the server ids of manager rows.
        this.id = manager? (""+buildingInfo.getId()) : ("r" + AppPreferences.getInstance(context).nextResidentId());
        this.title = buildingInfo.getTitle();
        this.buildingInfo = buildingInfo;
		this.info = BackendService.getGson().toJson(buildingInfo);
        this.token = token;
        this.isManager = manager;
        this.residentUnitId = null;
        this.residentUnitTitle = null;
        this.residentRole = null;
        this.isDefault = false;
    }

    public static Buildings create(final Context context, final BuildingInfo_Web buildingInfo, final String token, final boolean manager) {
        return new Buildings(context, buildingInfo, token, manager);
    }

    /**
     * Each getter that reads server fields calls this first, because a row built by ORMLite
     * carries only the info string. It parses at most once per object, and later calls reuse the
     * cached result.
     */
    private void loadBuildingInfo() {
        if (buildingInfo == null) {
            buildingInfo = BackendService.getGson().fromJson(info, BuildingInfo_Web.class);
        }
    }

    public int getBuildingId() {
        loadBuildingInfo();
        return buildingInfo.getId();
    }

    public int getCode() {
        loadBuildingInfo();
        return buildingInfo.getCode();
    }

    public String getId() {
        return id;
    }

    public String getInfo() {
        return info;
    }

    public ResidentRole getResidentRole() {
        return residentRole == null? ResidentRole.Tenant : residentRole;
    }

    public Integer getResidentUnitId() {
        return residentUnitId;
    }

    public String getResidentUnitTitle() {
        return residentUnitTitle;
    }

    @Override
	public boolean equals(final Object obj) {

		if (obj == null || !(obj instanceof Buildings)) {
			return false;
		}

		// Two rows are equal when their id strings match, whatever their title, token or resident
		// fields hold.
		return ((Buildings) obj).getId().equals(this.getId());
	}

    public String getTitle() {
        return title;
    }

    public String getToken() {
        return token;
    }

	public boolean isFixedCharge() {
        loadBuildingInfo();
		return buildingInfo.isFixedCharge();
	}

    public boolean isManager() {
        return isManager;
    }

    public void setResidentRole(ResidentRole residentRole) {
        this.residentRole = residentRole;
    }

    public void setResidentUnitId(Integer residentUnitId) {
        this.residentUnitId = residentUnitId;
    }

    public void setResidentUnitTitle(String residentUnitTitle) {
        this.residentUnitTitle = residentUnitTitle;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
