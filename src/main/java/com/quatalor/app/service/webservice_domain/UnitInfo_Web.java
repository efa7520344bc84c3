/*
 * A record of one building unit, mapped to and from JSON by Gson. Each PROPERTY_ constant is used
 * twice: as the JSON key in @SerializedName and as the key in the request map that
 * getAddAndEditingParams builds. This keeps the parsed names and the sent names identical. No
 * method here changes a field after construction; the class only has getters. Equality depends on
 * the id alone. Turning a unit into add/edit parameters also depends on the Buildings passed in,
 * which decides whether fixed charges are included.
 */
package com.quatalor.app.service.webservice_domain;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class UnitInfo_Web
{

    /**
     * Renaming any of these constants changes both the JSON key Gson reads and the parameter key
     * sent by getAddAndEditingParams.
     */
    public static final String PROPERTY_ID = "id";
    public static final String PROPERTY_TITLE = "title";
    public static final String PROPERTY_LANDLORD_NAME = "landlord_name";
    /**
     * The Java names say tenant, but the wire keys use "occupant_"; keep this pairing when adding
     * tenant fields.
     */
    public static final String PROPERTY_TENANT_NAME = "occupant_name";
    public static final String PROPERTY_FLOOR = "floor";
    public static final String PROPERTY_AREA = "area";
    public static final String PROPERTY_RESIDENTS = "residents";
    public static final String PROPERTY_PARKING = "parking";
    public static final String PROPERTY_WAREHOUSE = "warehouse";
    public static final String PROPERTY_EMPTY = "empty";
    public static final String PROPERTY_TYPE = "type";
    public static final String PROPERTY_LANDLORD_PAYA_ID = "landlord_paya_id";
    public static final String PROPERTY_TENANT_PAYA_ID = "occupant_paya_id";
    public static final String PROPERTY_LANDLORD_FIXED_CHARGE = "landlord_fixed_charge";
    public static final String PROPERTY_TENANT_FIXED_CHARGE = "occupant_fixed_charge";
    public static final String PROPERTY_LANDLORD_NUMBER = "landlord_number";
    public static final String PROPERTY_TENANT_NUMBER = "occupant_number";
    public static final String PROPERTY_DESCRIPTION = "description";

    @SerializedName(PROPERTY_ID)
    private int id;
    @SerializedName(PROPERTY_TITLE)
    private String title;
    @SerializedName(PROPERTY_LANDLORD_NAME)
    private String landlordName;
    @SerializedName(PROPERTY_TENANT_NAME)
    private String tenantName;
    @SerializedName(PROPERTY_FLOOR)
    private int floor;
    @SerializedName(PROPERTY_AREA)
    private int area;
    @SerializedName(PROPERTY_RESIDENTS)
    private int residents;
    @SerializedName(PROPERTY_PARKING)
    private int parking;
    @SerializedName(PROPERTY_WAREHOUSE)
    private int warehouse;
    @SerializedName(PROPERTY_EMPTY)
    private boolean empty;
    @SerializedName(PROPERTY_TYPE)
    private UnitType type;
    @SerializedName(PROPERTY_LANDLORD_PAYA_ID)
    private String landlordPayaId;
    @SerializedName(PROPERTY_TENANT_PAYA_ID)
    private String tenantPayaId;
    @SerializedName(PROPERTY_LANDLORD_FIXED_CHARGE)
    private String landlordFixedCharge;
    @SerializedName(PROPERTY_TENANT_FIXED_CHARGE)
    private String tenantFixedCharge;
    @SerializedName(PROPERTY_LANDLORD_NUMBER)
    private String landlordNumber;
    @SerializedName(PROPERTY_TENANT_NUMBER)
    private String tenantNumber;
    @SerializedName(PROPERTY_DESCRIPTION)
    private String description;

    public UnitInfo_Web(int id, String title, String landlordName, String tenantName, int floor,
            int area, int residents, int parking, int warehouse, boolean empty,
            UnitType type, String landlordPayaId, String tenantPayaId,
            String landlordFixedCharge, String tenantFixedCharge, String landlordNumber,
            String tenantNumber, String description)
    {
        this.id = id;
        this.title = title;
        this.landlordName = landlordName;
        this.tenantName = tenantName;
        this.floor = floor;
        this.area = area;
        this.residents = residents;
        this.parking = parking;
        this.warehouse = warehouse;
        this.empty = empty;
        this.type = type;
        this.landlordPayaId = landlordPayaId;
        this.tenantPayaId = tenantPayaId;
        this.landlordFixedCharge = landlordFixedCharge;
        this.tenantFixedCharge = tenantFixedCharge;
        this.landlordNumber = landlordNumber;
        this.tenantNumber = tenantNumber;
        this.description = description;
    }

    /**
     * Two units are equal whenever their ids match, even if every other field differs. Any lookup
     * that relies on equals therefore matches units by id only.
     */
    @Override
    public boolean equals(Object obj)
    {
        return obj != null && obj instanceof UnitInfo_Web && 
                        ((UnitInfo_Web) obj).getId() == getId();
    }

    /**
     * The id is never put in the map, so the same parameters serve both adding and editing. Null
     * string fields are still put, because HashMap accepts null values. type must be non-null,
     * since toString is called on it.
     */
    public Map<String, Object> getAddAndEditingParams(@NonNull Buildings building)
    {
        Map<String, Object> params = new HashMap<>();
        params.put(PROPERTY_TITLE, getTitle());
        params.put(PROPERTY_LANDLORD_NAME, getLandlordName());
        params.put(PROPERTY_LANDLORD_NUMBER, getLandlordNumber());
        params.put(PROPERTY_TENANT_NAME, getTenantName());
        params.put(PROPERTY_TENANT_NUMBER, getTenantNumber());
        params.put(PROPERTY_FLOOR, getFloor());
        params.put(PROPERTY_AREA, getArea());
        params.put(PROPERTY_RESIDENTS, getResidents());
        params.put(PROPERTY_PARKING, getParking());
        params.put(PROPERTY_WAREHOUSE, getWarehouse());
        params.put(PROPERTY_EMPTY, isEmpty());
        // UnitType.toString returns the numeric code, not the constant name; for example
        // Commercial is sent as "3".
        params.put(PROPERTY_TYPE, getType().toString());
        params.put(PROPERTY_DESCRIPTION, getDescription());

        // The Paya ids are added only when StringUtils.isEmpty reports them non-empty, so an empty
        // id leaves its key out of the map instead of sending an empty value.
        String lpid = getLandlordPayaId();
        if(!StringUtils.isEmpty(lpid))
        {
            params.put(PROPERTY_LANDLORD_PAYA_ID, lpid);
        }

        String tpid = getTenantPayaId();
        if(!StringUtils.isEmpty(tpid))
        {
            params.put(PROPERTY_TENANT_PAYA_ID, tpid);
        }

        // Both fixed-charge keys are sent only for buildings with fixed charges; otherwise both
        // keys are absent. The values go out as the raw strings held here, which may be null.
        if(building.isFixedCharge())
        {
            params.put(PROPERTY_LANDLORD_FIXED_CHARGE, getLandlordFixedCharge());
            params.put(PROPERTY_TENANT_FIXED_CHARGE, getTenantFixedCharge());
        }
        return params;
    }

    public int getArea()
    {
        return area;
    }

    public String getDescription()
    {
        return description;
    }

    public int getFloor()
    {
        return floor;
    }

    public int getId()
    {
        return id;
    }

    public String getLandlordFixedCharge()
    {
        return landlordFixedCharge;
    }

    public String getLandlordName()
    {
        return landlordName;
    }

    public String getLandlordNumber()
    {
        return landlordNumber;
    }

    public String getLandlordPayaId()
    {
        return landlordPayaId;
    }

    public int getParking()
    {
        return parking;
    }

    public int getResidents()
    {
        return residents;
    }

    public String getTenantFixedCharge()
    {
        return tenantFixedCharge;
    }

    public String getTenantName()
    {
        return tenantName;
    }

    public String getTenantNumber()
    {
        return tenantNumber;
    }

    public String getTenantPayaId()
    {
        return tenantPayaId;
    }

    public String getTitle()
    {
        return title;
    }

    public UnitType getType()
    {
        return type;
    }

    public int getWarehouse()
    {
        return warehouse;
    }

    public boolean isEmpty()
    {
        return empty;
    }
}
