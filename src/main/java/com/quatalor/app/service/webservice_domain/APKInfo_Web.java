package com.quatalor.app.service.webservice_domain;

import c.a.c.y.c_2;

public class APKInfo_Web {

    public static final String PROPERTY_FILE_NAME = "file_name";
    public static final String PROPERTY_FILE_SIZE = "file_size";
    public static final String PROPERTY_LINK = "link";
    public static final String PROPERTY_VERSION_CODE = "version_code";

    @c_2(PROPERTY_FILE_NAME)
    private String fileName;
    @c_2(PROPERTY_FILE_SIZE)
    private String fileSize;
    @c_2(PROPERTY_LINK)
    private String link;
    @c_2(PROPERTY_VERSION_CODE)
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
