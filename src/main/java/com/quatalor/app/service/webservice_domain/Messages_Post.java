/*
 * Wraps one message returned under the key message, handed back unchanged.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

public class Messages_Post {
    private static final String PROPERTY_MESSAGE = "message";

    @SerializedName(PROPERTY_MESSAGE)
    private Message_Web message;

    public Message_Web getMessage() {
        return message;
    }
}
