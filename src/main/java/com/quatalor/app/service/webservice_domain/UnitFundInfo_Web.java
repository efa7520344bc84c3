/*
 * One fund entry from the server with an id, a title, a value string and a TransactionAssign.
 * getValueLong parses the value once and caches the result. Equality goes by id only, as in
 * UnitChargeInfo_Web.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

import com.quatalor.app.util.StringUtils;

public class UnitFundInfo_Web {

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof UnitFundInfo_Web && ((UnitFundInfo_Web)obj).getId() == this.getId();
    }
    public TransactionAssign getAssign() {
        return assign;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    /**
     * Calls StringUtils.parseLong only on the first call and stores the result in numericLong.
     * Later calls return the cached number without parsing again.
     */
    public long getValueLong(){
            if(numericLong==null){
                numericLong = StringUtils.parseLong(value);
            }
            return numericLong;
    }

    @SerializedName(PROPERTY_ASSIGN)
    private TransactionAssign assign;

    @SerializedName(PROPERTY_TITLE)
    private String title;

    @SerializedName(PROPERTY_VALUE)
    private String value;

    @SerializedName(PROPERTY_ID)
    private int id;

    /**
     * Cache for getValueLong; null means the value has not been parsed yet.
     */
    private Long numericLong = null;

    public static final String PROPERTY_ASSIGN = "assign";
    public static final String PROPERTY_TITLE = "title";
    public static final String PROPERTY_VALUE = "value";
    public static final String PROPERTY_ID = "id";
    }
