package com.quatalor.app.service.webservice_domain;

import c.a.c.y.c_2;

import java.util.List;

public class ChargesInfo_Get {

    private static final String PROPERTY_CHARGES = "charges";
    private static final String PROPERTY_ANNOUNCED = "announced";

    @c_2(PROPERTY_CHARGES)
    private List<ChargesInfo_Web> chargesInfo;
    @c_2(PROPERTY_ANNOUNCED)
    private boolean announced;

    public ChargesInfo_Get() {
    }

    public List<ChargesInfo_Web> getChargesInfo() {
        return chargesInfo;
    }

    public boolean isAnnounced() {
        return announced;
    }
}
