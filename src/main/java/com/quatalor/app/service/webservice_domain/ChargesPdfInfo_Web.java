/*
 * Describes one exported charges file as Gson reads it: its size, link and extension, bound to the
 * keys size, link and ext.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

public class ChargesPdfInfo_Web {

    private static final String PROPERTY_SIZE = "size";
    private static final String PROPERTY_LINK = "link";
    private static final String PROPERTY_EXT = "ext";

    /**
     * Held as a long, so sizes beyond the int range still read correctly; a missing key leaves it
     * at 0.
     */
    @SerializedName(PROPERTY_SIZE)
    private long size;
    @SerializedName(PROPERTY_LINK)
    private String link;
    @SerializedName(PROPERTY_EXT)
    private String extension;

    public String getExtension() {
        return extension;
    }

    public String getLink() {
        return link;
    }

    public long getSize() {
        return size;
    }
}
