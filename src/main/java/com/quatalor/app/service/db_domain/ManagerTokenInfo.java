/*
 * Holds a manager's user id, mobile number and token as a row of manager_token_info, and it has
 * only a no-arg constructor and getters, so its values come only from ORMLite reads.
 */
package com.quatalor.app.service.db_domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "manager_token_info")
public class ManagerTokenInfo {

    /**
     * The column is named "id" but lacks id = true, so it is not the table's key.
     */
    @DatabaseField(canBeNull = true, columnName = "id")
    private int userId;
    @DatabaseField(canBeNull = true, columnName = "mobile_number")
    private String mobileNumber;
    @DatabaseField(canBeNull = true, columnName = "token")
    private String token;

    public ManagerTokenInfo() {
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getToken() {
        return token;
    }

    public int getUserId() {
        return userId;
    }
}
