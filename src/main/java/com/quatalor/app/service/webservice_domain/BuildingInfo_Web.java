package com.quatalor.app.service.webservice_domain;

import c.a.c.y.c_2;

import java.util.HashMap;
import java.util.Map;

public class BuildingInfo_Web {

    private static final String PROPERTY_ID = "";
    private static final String PROPERTY_TITLE = "title";
    private static final String PROPERTY_CODE = "code";
    private static final String PROPERTY_ADDRESS = "address";
    private static final String PROPERTY_DESCRIPTION = "description";
    private static final String PROPERTY_FIRST_NAME = "first_name";
    private static final String PROPERTY_LAST_NAME = "last_name";
    private static final String PROPERTY_IBAN = "iban";
    private static final String PROPERTY_FIXED_CHARGE = "fixed_charge";

    @c_2("id")
    private int id;
    @c_2(PROPERTY_TITLE)
    private String title;
    @c_2(PROPERTY_CODE)
    private int code;
    @c_2(PROPERTY_ADDRESS)
    private String address;
    @c_2(PROPERTY_DESCRIPTION)
    private String description;
    @c_2(PROPERTY_FIRST_NAME)
    private String firstName;
    @c_2(PROPERTY_LAST_NAME)
    private String lastName;
    @c_2(PROPERTY_IBAN)
    private String iban;
    @c_2(PROPERTY_FIXED_CHARGE)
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

    @Override
    public boolean equals(final Object o) {
        if (o != null && o instanceof BuildingInfo_Web) {
            return ((BuildingInfo_Web)o).getId() == this.getId();
        } else {
            return false;
        }
    }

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
            params.put("lastname", getLastName());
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
