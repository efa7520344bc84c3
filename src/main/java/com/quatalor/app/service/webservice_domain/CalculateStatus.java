package com.quatalor.app.service.webservice_domain;

import c.a.c.y.c_2;

public enum CalculateStatus {

    NotCalculated(-1),
    @c_2("0") InCalculatingQueue(0),
    @c_2("1") Calculating(1),
    @c_2("2") CalculatedNotAnnounced(2),
    @c_2("3") CalculatedAndAnnounced(3);

    private final int value;

    private CalculateStatus(final int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }
};
