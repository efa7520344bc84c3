/*
 * Payment details response: the object under info is read into a PayInfo_Web, and the entry under
 * ipg into the nested IPGInfo. Either getter returns null when its key is missing from the JSON.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

public class PayInfo_Get {


    private static final String PROPERTY_PAY_INFO = "info";
    private static final String PROPERTY_IPG = "ipg";


    @SerializedName(PROPERTY_PAY_INFO)
    private PayInfo_Web payInfo;
    @SerializedName(PROPERTY_IPG)
    private IPGInfo ipg;

    public PayInfo_Get() {
    }

    public IPGInfo getIPG() {
        return ipg;
    }

    public PayInfo_Web getPayInfo() {
        return payInfo;
    }

    /**
     * IPGInfo is an inner, non-static class that only carries the number read from its id key; a
     * missing key leaves it at 0.
     */
    public class IPGInfo {

        private static final String PROPERTY_ID = "id";

        @SerializedName(PROPERTY_ID)
        private int id;

        public int getId() {
            return id;
        }
    }

}
