/*
 * Describes an app package offered by the server: file name, size and link as strings, and a
 * numeric version code. The JSON key constants are public so other code can name the same keys.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

public class APKInfo_Web {

    public static final String PROPERTY_FILE_NAME = "file_name";
    public static final String PROPERTY_FILE_SIZE = "file_size";
    public static final String PROPERTY_LINK = "link";
    public static final String PROPERTY_VERSION_CODE = "version_code";

    @SerializedName(PROPERTY_FILE_NAME)
    private String fileName;
    /**
     * Kept as the server's string; no size arithmetic happens here.
     */
    @SerializedName(PROPERTY_FILE_SIZE)
    private String fileSize;
    @SerializedName(PROPERTY_LINK)
    private String link;
    /**
     * An int, so Gson can read it only from a numeric value in the JSON.
     */
    @SerializedName(PROPERTY_VERSION_CODE)
    private int versionCode;

    public APKInfo_Web() {
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileSize() {
        return fileSize;
    }

    public String getLink() {
        return link;
    }

    public int getVersionCode() {
        return versionCode;
    }
}
