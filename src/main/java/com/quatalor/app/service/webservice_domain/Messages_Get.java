/*
 * Wraps the message list response: the array under messages is read into Message_Web items, left
 * null if absent.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Messages_Get {


    private static final String PROPERTY_MESSAGES = "messages";

    @SerializedName(PROPERTY_MESSAGES)
    private List<Message_Web> messages;

    public List<Message_Web> getMessages() {
        return messages;
    }
}
