/*
 * Holds one unit's charge record as Gson reads it from the web service, each field bound to a JSON
 * key through @SerializedName and the matching public PROPERTY_ constant. Most getters return the
 * raw field as it arrived. The landlord and tenant amounts arrive as strings and are turned into
 * numbers lazily by getLongValueLandlord and getLongValueTenant. Each of those parses once and
 * keeps the result in its own cache field, where null means not parsed yet.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

import com.quatalor.app.util.StringUtils;

public class ChargesInfo_Web {

    /**
     * The id is read from the key unit_id, so responses that name it id would leave it at 0.
     */
    public static final String PROPERTY_ID = "unit_id";
    public static final String PROPERTY_AREA = "area";
    public static final String PROPERTY_FINE = "fine";
    public static final String PROPERTY_DELAY = "delay";
    public static final String PROPERTY_FLOOR = "floor";
    public static final String PROPERTY_OWNER = "owner";
    public static final String PROPERTY_TITLE = "title";
    public static final String PROPERTY_EMPTY = "empty";
    public static final String PROPERTY_ONLINE = "online";
    public static final String PROPERTY_PARKING = "parking";
    public static final String PROPERTY_RESIDENTS = "residents";
    public static final String PROPERTY_WAREHOUSE = "warehouse";
    public static final String PROPERTY_VALUE_LANDLORD = "value_landlord";
    public static final String PROPERTY_VALUE_TENANT = "value_tenant";
    public static final String PROPERTY_VALUE_OCCUPANT = "value_occupant";
    public static final String PROPERTY_PERCENT_FINES = "percent_fines";

    @SerializedName(PROPERTY_ID)
    private int id;
    @SerializedName(PROPERTY_AREA)
    private int area;
    /**
     * Fine, percent fines and the value fields stay as strings exactly as sent; only the landlord
     * and tenant values have numeric accessors.
     */
    @SerializedName(PROPERTY_FINE)
    private String fine;
    @SerializedName(PROPERTY_DELAY)
    private int delay;
    @SerializedName(PROPERTY_FLOOR)
    private int floor;
    @SerializedName(PROPERTY_OWNER)
    private String owner;
    @SerializedName(PROPERTY_TITLE)
    private String title;
    @SerializedName(PROPERTY_EMPTY)
    private boolean empty;
    @SerializedName(PROPERTY_ONLINE)
    private boolean online;
    @SerializedName(PROPERTY_PARKING)
    private int parking;
    @SerializedName(PROPERTY_RESIDENTS)
    private int residents;
    @SerializedName(PROPERTY_VALUE_OCCUPANT)
    private String valueOccupant;
    @SerializedName(PROPERTY_PERCENT_FINES)
    private String percentFines;
    @SerializedName(PROPERTY_VALUE_TENANT)
    private String valueTenant;
    @SerializedName(PROPERTY_VALUE_LANDLORD)
    private String valueLandlord;


    /**
     * Cache for the parsed landlord amount, filled on the first call to getLongValueLandlord and
     * never reset; as valueLandlord has no setter, the cached number stays in step with it.
     */
    private Long longValueLandlord = null;
    private Long longValueTenant = null;

    public int getArea() {
        return area;
    }


    public int getDelay() {
        return delay;
    }


    public String getFine() {
        return fine;
    }


    public int getFloor() {
        return floor;
    }


    public int getId() {
        return id;
    }


    /**
     * Parses valueLandlord through StringUtils.parseLong on the first call only, then returns the
     * cached Long unboxed into a long.
     */
    public long getLongValueLandlord() {

        if (longValueLandlord == null) {
            longValueLandlord = StringUtils.parseLong(getValueLandlord());
        }

        return longValueLandlord;
    }


    /**
     * Same lazy parse-and-cache as the landlord value, using valueTenant and the longValueTenant
     * cache.
     */
    public long getLongValueTenant() {

        if (longValueTenant == null) {
            longValueTenant = StringUtils.parseLong(getValueTenant());
        }
        return longValueTenant;
    }


    public String getOwner() {
        return owner;
    }


    public int getParking() {
        return parking;
    }

    public String getPercentFines() {
        return percentFines;
    }

    public int getResidents() {
        return residents;
    }


    public String getTitle() {
        return title;
    }


    public String getValueLandlord() {
        return valueLandlord;
    }


    public String getValueOccupant() {
        return valueOccupant;
    }


    public String getValueTenant() {
        return valueTenant;
    }


    public boolean isEmpty() {
        return empty;
    }


    public boolean isOnline() {
        return online;
    }

}
