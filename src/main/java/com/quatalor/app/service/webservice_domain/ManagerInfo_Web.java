/*
 * One manager entry: Gson fills every field from the service, while the constructor sets only id,
 * number and role, leaving building id, user id and editable at 0, 0 and false. The value under
 * role_id is read into the ManagerRole enum, whose constants match the JSON values 0, 4 and 5.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

public class ManagerInfo_Web {

    public static final String PROPERTY_ID = "id";
    public static final String PROPERTY_NUMBER = "number";
    public static final String PROPERTY_ROLE_ID = "role_id";
    public static final String PROPERTY_BUILDING_ID = "building_id";
    public static final String PROPERTY_USER_ID = "user_id";
    public static final String PROPERTY_EDITABLE = "editable";

    @SerializedName(PROPERTY_ID)
    private int id;
    @SerializedName(PROPERTY_NUMBER)
    private String number;
    @SerializedName(PROPERTY_ROLE_ID)
    private ManagerRole managerRole;
    @SerializedName(PROPERTY_BUILDING_ID)
    private int buildingId;
    @SerializedName(PROPERTY_USER_ID)
    private int userId;
    @SerializedName(PROPERTY_EDITABLE)
    private boolean editable;

    public ManagerInfo_Web(int id, String number, ManagerRole managerRole) {
        this.id = id;
        this.number = number;
        this.managerRole = managerRole;
    }

    /**
     * Equality rests on the id alone; null or any other class compares unequal.
     */
    @Override
    public boolean equals(Object obj) {

        return obj != null && obj instanceof ManagerInfo_Web && ((ManagerInfo_Web) obj).getId() == getId();
    }

    public int getBuildingId() {
        return buildingId;
    }

    public int getId() {
        return id;
    }

    public ManagerRole getManagerRole() {
        return managerRole;
    }

    public String getNumber() {
        return number;
    }

    public int getUserId() {
        return userId;
    }

    public boolean isEditable() {
        return editable;
    }
}
