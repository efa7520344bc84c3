/*
 * Response body for the charges PDF query: a flag read from can_export_pdf telling whether export
 * is allowed, and a text string, both returned unchanged by the getters.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

public class ChargesPdfInfo_Get {

    private static final String PROPERTY_CAN_EXPORT_PDF = "can_export_pdf";
    private static final String PROPERTY_TEXT = "text";

    @SerializedName(PROPERTY_CAN_EXPORT_PDF)
    private boolean canExportPDF;
    @SerializedName(PROPERTY_TEXT)
    private String text;

    public boolean canExportPDF() {
        return canExportPDF;
    }

    public String getText() {
        return text;
    }
}
