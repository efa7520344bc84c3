/*
 * Keeps the app's local SQLite data through OrmLite. One helper per process, built on the
 * application context, creates the tables on first open and offers lookups and saves for buildings
 * and their per-building overviews. The current building is a flag column, not a separate record,
 * so setCurrentBuilding and saveBuilding must leave at most one row flagged. Overview rows refer
 * to their building by id in a "building" column. Saves delete the old row before inserting, and
 * deleteBuilding removes overviews before the building.
 */
package com.quatalor.app.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.service.db_domain.ManagerBuildingOverallInfo;
import com.quatalor.app.service.db_domain.ManagerTokenInfo;
import com.quatalor.app.service.db_domain.ResidentBuildingOverallInfo;

import java.sql.SQLException;
import java.util.List;

/**
 * The local store: the buildings (the current one is the row marked is_default) and the cached
 * manager and resident overviews, one row per building.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "quatalor.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Every table that onCreate creates and clearAll empties; an entity class gets neither unless
     * it is listed here.
     */
    private static final Class<?>[] TABLES = {Buildings.class, ManagerBuildingOverallInfo.class, ResidentBuildingOverallInfo.class, ManagerTokenInfo.class};

    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * synchronized so two threads calling first cannot build two helpers; keeping the application
     * context means the singleton holds no activity.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null)
            instance = new DatabaseHelper(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Runs only when the database file is first created; a failure is rethrown unchecked, so
        // opening the database fails.
        try {
            for (Class<?> table : TABLES)
                TableUtils.createTable(connectionSource, table);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    private Dao<Buildings, String> buildings() throws SQLException {
        return getDao(Buildings.class);
    }

    public Buildings findBuilding(String id) throws SQLException {
        // null when no row has this id.
        return buildings().queryForId(id);
    }

    public Buildings getCurrentBuilding() throws SQLException {
        // queryForFirst gives null when no row is flagged; SelectArg binds true as a query
        // argument rather than writing it into the SQL.
        return buildings().queryBuilder().where().eq("is_default", new SelectArg(true)).queryForFirst();
    }

    /**
     * Marks the given building as the current one; null leaves no current building.
     */
    public void setCurrentBuilding(Buildings building) throws SQLException {
        // Clears the flag on every row first, so only the row set below can end up flagged. For
        // example, with A current, passing B leaves only B flagged, and passing null leaves none.
        UpdateBuilder<Buildings, String> update = buildings().updateBuilder();
        update.updateColumnValue("is_default", new SelectArg(false));
        update.update();
        if (building != null) {
            update = buildings().updateBuilder();
            // Matched by primary key; an id that is not in the table updates nothing, which leaves
            // no current building.
            update.updateColumnValue("is_default", new SelectArg(true)).where().eq("id", new SelectArg(building.getId()));
            update.update();
        }
    }

    /**
     * Inserts or replaces the row. A building object does not carry the current mark, so it is
     * put back when the saved building is the current one.
     */
    public void saveBuilding(Buildings building) throws SQLException {
        // Read before the write, because afterwards the row may no longer be flagged and the
        // current building could not be found.
        Buildings current = getCurrentBuilding();
        buildings().createOrUpdate(building);
        // Compared by equals; with no current building, equals(null) is false and no flag is
        // touched.
        if (building.equals(current))
            setCurrentBuilding(building);
    }

    public void saveBuildings(List<Buildings> list) throws SQLException {
        // Each call rereads the current building; a failure stops the loop and leaves the earlier
        // items saved.
        for (Buildings building : list)
            saveBuilding(building);
    }

    public void deleteBuilding(Buildings building) throws SQLException {
        deleteOverview(ManagerBuildingOverallInfo.class, building);
        deleteOverview(ResidentBuildingOverallInfo.class, building);
        buildings().deleteById(building.getId());
    }

    public ManagerBuildingOverallInfo getManagerBuildingOverallInfo(Buildings building) throws SQLException {
        return findOverview(ManagerBuildingOverallInfo.class, building);
    }

    public ResidentBuildingOverallInfo getResidentBuildingOverallInfo(Buildings building) throws SQLException {
        return findOverview(ResidentBuildingOverallInfo.class, building);
    }

    /**
     * Replaces the building's stored overview and returns the saved one.
     */
    public ManagerBuildingOverallInfo saveManagerBuildingOverallInfo(ManagerBuildingOverallInfo info) throws SQLException {
        // Deleting first keeps at most one stored overview per building, because create always
        // inserts a new row.
        deleteOverview(ManagerBuildingOverallInfo.class, info.getBuilding());
        getDao(ManagerBuildingOverallInfo.class).create(info);
        return info;
    }

    public ResidentBuildingOverallInfo saveResidentBuildingOverallInfo(ResidentBuildingOverallInfo info) throws SQLException {
        deleteOverview(ResidentBuildingOverallInfo.class, info.getBuilding());
        getDao(ResidentBuildingOverallInfo.class).create(info);
        return info;
    }

    /**
     * Empties every table. A failure is only printed.
     */
    public void clearAll() {
        try {
            // Stops at the first table that fails, leaving the tables after it as they were.
            for (Class<?> table : TABLES)
                TableUtils.clearTable(getConnectionSource(), table);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private <T> T findOverview(Class<T> table, Buildings building) throws SQLException {
        Dao<T, ?> dao = getDao(table);
        // Matches the "building" column against the building's id; building must not be null, and
        // the result is null when nothing is stored.
        return dao.queryBuilder().where().eq("building", new SelectArg(building.getId())).queryForFirst();
    }

    private <T> void deleteOverview(Class<T> table, Buildings building) throws SQLException {
        Dao<T, ?> dao = getDao(table);
        DeleteBuilder<T, ?> delete = dao.deleteBuilder();
        // Removes every row for that building, so no older duplicate survives the insert that
        // follows in the save methods.
        delete.where().eq("building", new SelectArg(building.getId()));
        delete.delete();
    }
}
