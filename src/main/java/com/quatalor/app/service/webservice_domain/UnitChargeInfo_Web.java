/*
 * One charge against a unit, parsed by Gson from the keys in its public constants. Amounts and the
 * timestamp are strings, index, deadline, delay and role are ints, and status is a
 * UnitChargeStatus. Two instances count as equal when their ids match, and setManuallySettled is
 * the only method that changes state after parsing.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

public class UnitChargeInfo_Web {
    public static final String PROPERTY_ROLE_ID = "role_id";

    /**
     * Compares only id, so two charges with the same id but a different status or value are equal.
     * List operations such as contains or indexOf therefore match by id alone.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof UnitChargeInfo_Web && ((UnitChargeInfo_Web)obj).getId() == this.getId();
    }

    /**
     * Changes only this object's status to SettledByManager (code 3); nothing in this class sends
     * the change anywhere.
     */
    public void setManuallySettled(){
        status = UnitChargeStatus.SettledByManager;
    }
    public int getChargeIndex() {
        return chargeIndex;
    }

    public int getDeadline() {
        return deadline;
    }

    public int getDelay() {
        return delay;
    }

    public String getFine() {
        return fine;
    }

    public int getId() {
        return id;
    }

    public String getPercentFines() {
        return percentFines;
    }

    public int getRoleId() {
        return roleId;
    }

    public UnitChargeStatus getStatus() {
        return status;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    @SerializedName(PROPERTY_ID)
    private int id;

    @SerializedName(PROPERTY_TIMESTAMP)
    private String timestamp;

    @SerializedName(PROPERTY_TITLE)
    private String title;

    @SerializedName(PROPERTY_VALUE)
    private String value;

    @SerializedName(PROPERTY_CHARGE_INDEX)
    private int chargeIndex;

    @SerializedName(PROPERTY_STATUS)
    private UnitChargeStatus status;

    @SerializedName(PROPERTY_FINE)
    private String fine;

    @SerializedName(PROPERTY_DEADLINE)
    private int deadline;

    @SerializedName(PROPERTY_DELAY)
    private int delay;

    @SerializedName(PROPERTY_PERCENT_FINES)
    private String percentFines;

    /**
     * Kept as a raw int, whereas TransactionsInfo_Web decodes "role_id" straight into a
     * ResidentRole. ResidentRole.getResidentRole can convert it here, but it maps unknown codes to
     * Landlord.
     */
    @SerializedName(PROPERTY_ROLE_ID)
    private int roleId;

    public static final String PROPERTY_TIMESTAMP = "timestamp";
    public static final String PROPERTY_TITLE = "title";
    public static final String PROPERTY_FINE = "fine";
    public static final String PROPERTY_VALUE = "value";
    /**
     * The JSON key is "index", not "charge_index".
     */
    public static final String PROPERTY_CHARGE_INDEX = "index";
    public static final String PROPERTY_STATUS = "status";
    public static final String PROPERTY_DEADLINE = "deadline";
    public static final String PROPERTY_DELAY = "delay";
    public static final String PROPERTY_PERCENT_FINES = "percent_fines";
    public static final String PROPERTY_ID = "id";
}
