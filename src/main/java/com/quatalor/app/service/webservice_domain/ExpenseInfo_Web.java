/*
 * Models one expense in both directions: Gson fills it from the service by the PROPERTY_ keys, and
 * the app builds one through the constructor and turns it into request parameters with
 * getAddAndEditingParams. The constructor sets every field except timestamp and editable, which
 * only the server supplies, so locally built objects keep null and false there. Identity is the id
 * alone: equals and hashCode both use getId, so two instances with the same id match in sets and
 * maps whatever their other fields hold.
 */
package com.quatalor.app.service.webservice_domain;

import android.support.annotation.NonNull;
import android.util.Pair;

import com.google.gson.annotations.SerializedName;

import com.quatalor.app.service.db_domain.Buildings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpenseInfo_Web {

    public static final String PROPERTY_ID = "id";
    public static final String PROPERTY_TITLE = "title";
    public static final String PROPERTY_VALUE = "value";
    public static final String PROPERTY_TYPE = "type";
    public static final String PROPERTY_ASSIGN = "assign";
    public static final String PROPERTY_TARGET_UNITS = "target_unit_type";
    public static final String PROPERTY_SPECIFIC_UNITS = "specific_units";
    public static final String PROPERTY_FIXED_CHARGE = "fixed_charge";
    public static final String PROPERTY_USE_FUND = "use_fund";
    public static final String PROPERTY_DESCRIPTION = "description";
    public static final String PROPERTY_TIMESTAMP = "timestamp";
    public static final String PROPERTY_EDITABLE = "editable";

    @SerializedName(PROPERTY_ID)
    private int id;
    @SerializedName(PROPERTY_TITLE)
    private String title;
    @SerializedName(PROPERTY_VALUE)
    private String value;
    @SerializedName(PROPERTY_TARGET_UNITS)
    private TargetUnits targetUnits;
    @SerializedName(PROPERTY_SPECIFIC_UNITS)
    private List<Integer> specificUnits;

    @SerializedName(PROPERTY_TYPE)
    private TransactionType type;
    @SerializedName(PROPERTY_ASSIGN)
    private TransactionAssign assign;
    @SerializedName(PROPERTY_FIXED_CHARGE)
    private boolean fixedCharge;
    @SerializedName(PROPERTY_USE_FUND)
    private boolean useFund;
    @SerializedName(PROPERTY_DESCRIPTION)
    private String description;
    @SerializedName(PROPERTY_TIMESTAMP)
    private String timestamp;
    @SerializedName(PROPERTY_EDITABLE)
    private boolean editable;

    /**
     * Stores the caller's specificUnits list by reference, so later changes to that list show up
     * in this object and in the parameters built from it.
     */
    public ExpenseInfo_Web(
            int id,
            String title,
            String value,
            TargetUnits targetUnits,
            List<Integer> specificUnits,
            TransactionType type,
            TransactionAssign assign,
            boolean fixedCharge,
            boolean useFund,
            String description
    ) {
        this.id = id;
        this.title = title;
        this.value = value;
        this.targetUnits = targetUnits;
        this.specificUnits = specificUnits;
        this.type = type;
        this.assign = assign;
        this.fixedCharge = fixedCharge;
        this.useFund = useFund;
        this.description = description;
    }


    /**
     * Compares ids only; null and objects of any other class, an IncomeInfo_Web with the same id
     * included, are unequal.
     */
    @Override
    public boolean equals(Object obj) {

        return obj != null && obj instanceof ExpenseInfo_Web && ((ExpenseInfo_Web) obj).getId() == getId();
    }

    /**
     * Returns the id itself, so objects that equals treats as the same also hash alike.
     */
    @Override
    public int hashCode() {
        return getId();
    }

    /**
     * Builds the add or edit request as a Pair: the first map holds scalar fields, the second
     * holds list fields or is null when there are none. The building decides whether the
     * fixed-charge keys are sent, and the id and timestamp are never included.
     */
    public Pair<Map<String, Object>, Map<String, List<String>>> getAddAndEditingParams(@NonNull Buildings building) {

        Map<String, Object> params = new HashMap<>();
        params.put(PROPERTY_TITLE, getTitle());
        params.put(PROPERTY_VALUE, getValue());
        // targetUnits, type and assign are sent through toString, so each must be set before this
        // call; a null one throws NullPointerException here.
        params.put(PROPERTY_TARGET_UNITS, getTargetUnits().toString());
        params.put(PROPERTY_TYPE, getType().toString());
        params.put(PROPERTY_ASSIGN, getAssign().toString());
        // Only buildings with fixed charging get fixed_charge and use_fund; for the rest both keys
        // are left out rather than sent as false.
        if (building.isFixedCharge()) {//fixed charge
            params.put(PROPERTY_FIXED_CHARGE, isFixedCharge());
            params.put(PROPERTY_USE_FUND, isUseFund());
        }
        params.put(PROPERTY_DESCRIPTION, getDescription());


        // Stays null unless at least one unit is listed, so an empty or null list sends no
        // specific_units key. For example units [3, 7] become the strings "3" and "7" under
        // specific_units.
        Map<String, List<String>> listParams = null;
        List<Integer> specificUnitsList = getSpecificUnits();
        if (specificUnitsList != null && specificUnitsList.size() > 0) {
            List<String> convertedSpecificUnits = new ArrayList<>();
            for (Integer specificUnit : specificUnitsList) {
                convertedSpecificUnits.add(String.valueOf(specificUnit));
            }
            listParams = new HashMap<>();
            listParams.put(PROPERTY_SPECIFIC_UNITS, convertedSpecificUnits);
        }

        return new Pair<>(params, listParams);
    }

    public TransactionAssign getAssign() {
        return assign;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public List<Integer> getSpecificUnits() {
        return specificUnits;
    }

    public TargetUnits getTargetUnits() {
        return targetUnits;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getTitle() {
        return title;
    }

    public TransactionType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isFixedCharge() {
        return fixedCharge;
    }

    public boolean isUseFund() {
        return useFund;
    }
}
