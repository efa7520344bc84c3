/*
 * Response wrapper whose only content is the exported file's details, read from the JSON key file
 * into a ChargesPdfInfo_Web.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

public class ChargesPdfInfo_Post {

    private static final String PROPERTY_FILE = "file";

    @SerializedName(PROPERTY_FILE)
    private ChargesPdfInfo_Web file;

    public ChargesPdfInfo_Web getFile() {
        return file;
    }
}
