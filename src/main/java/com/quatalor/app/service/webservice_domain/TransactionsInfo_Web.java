/*
 * One transaction row from the server, filled by Gson. Ids are ints, value and paidAt stay
 * strings, and status and role are enums decoded from their codes. The key constants are public so
 * other code can refer to the same JSON names.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

public class TransactionsInfo_Web {
    public static final String PROPERTY_ROLE_ID = "role_id";

    @SerializedName(PROPERTY_UNIT_ID)
    private int unitId;

    @SerializedName(PROPERTY_VALUE)
    private String value;

    @SerializedName(PROPERTY_PAID_AT)
    private String paidAt;

    @SerializedName(PROPERTY_STATUS)
    private TransactionStatus status;

    @SerializedName(PROPERTY_ROLE_ID)
    private ResidentRole role;

    @SerializedName(PROPERTY_UNIT_TITLE)
    private String unitTitle;

    @SerializedName(PROPERTY_INVOICE_ID)
    private int invoiceId;

    public int getInvoiceId() {
        return invoiceId;
    }

    public String getPaidAt() {
        return paidAt;
    }

    public ResidentRole getRole() {
        return role;
    }

    public TransactionStatus getStatus() {
        return status;
    }

    public int getUnitId() {
        return unitId;
    }

    public String getUnitTitle() {
        return unitTitle;
    }

    public String getValue() {
        return value;
    }

    public static final String PROPERTY_PAID_AT = "paid_at";
    public static final String PROPERTY_VALUE = "value";
    public static final String PROPERTY_STATUS = "status";
    public static final String PROPERTY_UNIT_TITLE = "unit_title";
    public static final String PROPERTY_INVOICE_ID = "invoice_id";
    public static final String PROPERTY_UNIT_ID = "unit_id";
}
