/*
 * Building record exchanged with the server. Gson parses it from replies, and Buildings also
 * stores it as JSON in its info column. The constructor sets every field except code, so a locally
 * built object has code 0 until one is parsed. equals compares ids only. getAddAndEditingParams
 * turns the editable fields into the parameter map for add and edit requests.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class BuildingInfo_Web {

    private static final String PROPERTY_ID = "id";
    private static final String PROPERTY_TITLE = "title";
    private static final String PROPERTY_CODE = "code";
    private static final String PROPERTY_ADDRESS = "address";
    private static final String PROPERTY_DESCRIPTION = "description";
    private static final String PROPERTY_FIRST_NAME = "first_name";
    private static final String PROPERTY_LAST_NAME = "last_name";
    private static final String PROPERTY_IBAN = "iban";
    private static final String PROPERTY_FIXED_CHARGE = "fixed_charge";

    @SerializedName(PROPERTY_ID)
    private int id;
    @SerializedName(PROPERTY_TITLE)
    private String title;
    /**
     * Set only by Gson parsing, since the constructor has no code parameter.
     */
    @SerializedName(PROPERTY_CODE)
    private int code;
    @SerializedName(PROPERTY_ADDRESS)
    private String address;
    @SerializedName(PROPERTY_DESCRIPTION)
    private String description;
    @SerializedName(PROPERTY_FIRST_NAME)
    private String firstName;
    @SerializedName(PROPERTY_LAST_NAME)
    private String lastName;
    @SerializedName(PROPERTY_IBAN)
    private String iban;
    @SerializedName(PROPERTY_FIXED_CHARGE)
    private boolean fixedCharge;

    public BuildingInfo_Web(final int id,
                            final String title,
                            final String address,
                            final String description,
                            final String firstName,
                            final String lastName,
                            final String iban,
                            final boolean fixedCharge) {
        this.id = id;
        this.title = title;
        this.address = address;
        this.description = description;
        this.firstName = firstName;
        this.lastName = lastName;
        this.iban = iban;
        this.fixedCharge = fixedCharge;
    }

    /**
     * Objects with the same id are equal even when title, address or other fields differ.
     */
    @Override
    public boolean equals(final Object o) {
        if (o != null && o instanceof BuildingInfo_Web) {
            return ((BuildingInfo_Web)o).getId() == this.getId();
        } else {
            return false;
        }
    }

    /**
     * title and fixed_charge always go into the map, and title goes in even when null, since
     * HashMap accepts null values. The other fields go in only when non-null, and id and code are
     * never sent. For example, title "A", iban "X", fixedCharge false and all else null give
     * {title=A, iban=X, fixed_charge=false}.
     */
    public Map<String, Object> getAddAndEditingParams() {

        final Map<String, Object> params = new HashMap<>();
        params.put(PROPERTY_TITLE, getTitle());
        if (getAddress() != null) {
            params.put(PROPERTY_ADDRESS, getAddress());
        }
        if (getDescription() != null) {
            params.put(PROPERTY_DESCRIPTION, getDescription());
        }
        if (getFirstName() != null) {
            params.put(PROPERTY_FIRST_NAME, getFirstName());
        }
        if (getLastName() != null) {
            params.put(PROPERTY_LAST_NAME, getLastName());
        }
        if (getIBAN() != null) {
            params.put(PROPERTY_IBAN, getIBAN());
        }
        params.put(PROPERTY_FIXED_CHARGE, isFixedCharge());

        return params;
    }

    public String getAddress() {
        return address;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getIBAN() {
        return iban;
    }

    public int getId() {
        return id;
    }

    public String getLastName() {
        return lastName;
    }

    public String getTitle() {
        return title;
    }

    public boolean isFixedCharge() {
        return fixedCharge;
    }
}
