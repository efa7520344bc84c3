/*
 * One message as Gson reads it: id, title, text, sender, a timestamp kept as the raw string, and
 * whether the user may edit it. There is no constructor taking values and no setter, so the fields
 * stay at their defaults unless Gson sets them.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

public class Message_Web {

    public static final String PROPERTY_ID = "id";
    public static final String PROPERTY_TITLE = "title";
    public static final String PROPERTY_TEXT = "text";
    public static final String PROPERTY_SENDER = "sender";
    public static final String PROPERTY_TIMESTAMP = "timestamp";
    public static final String PROPERTY_EDITABLE = "editable";


    @SerializedName(PROPERTY_ID)
    private int id;
    @SerializedName(PROPERTY_TITLE)
    private String title;
    @SerializedName(PROPERTY_TEXT)
    private String text;
    @SerializedName(PROPERTY_SENDER)
    private String sender;
    /**
     * Kept as the string the service sends; no parsing happens in this class.
     */
    @SerializedName(PROPERTY_TIMESTAMP)
    private String timestamp;
    @SerializedName(PROPERTY_EDITABLE)
    private boolean editable;

    /**
     * Two messages are equal when their ids match; title, text and the other fields are ignored.
     */
    @Override
    public boolean equals(Object obj) {

        return obj != null && obj instanceof Message_Web && ((Message_Web) obj).getId() == getId();
    }

    public int getId() {
        return id;
    }

    public String getSender() {
        return sender;
    }

    public String getText() {
        return text;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEditable() {
        return editable;
    }

}
