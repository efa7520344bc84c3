/*
 * Keeps the app's login tokens as a process-wide singleton: at most one manager token and a list
 * of resident tokens, mirrored in AppPreferences as JSON. getInstance restores the session from
 * that stored JSON through BackendService's shared Gson. The add, remove and set methods rewrite
 * the whole serialized object after changing it. The SerializedName annotations fix the JSON keys
 * the saved tokens use.
 */
package com.quatalor.app.data;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.quatalor.app.util.AppPreferences;
import com.quatalor.app.util.StringUtils;
import com.quatalor.app.service.webservice_domain.ResidentRole;

import java.util.ArrayList;
import java.util.List;

public class UserSession {
    /**
     * Transient, so Gson neither writes it into the saved JSON nor restores it; getInstance sets
     * it after loading.
     */
    private transient Context context;

    @SerializedName(value = "manager_token")
    private ManagerToken managerToken;

    @SerializedName(value = "resident_tokens")
    private List<ResidentToken> residentTokens;

    private UserSession() {
    }

    private static transient UserSession instance;

    public static UserSession getInstance(Context context) {
        if (instance == null) {
            String tokens = AppPreferences.getInstance(context).getTokens();
            // An empty preference means nothing was saved yet, so a fresh session starts with both
            // token fields null.
            if (StringUtils.isEmpty(tokens))
                instance = new UserSession();
            else
                instance = BackendService.getGson().fromJson(tokens, UserSession.class);
            // Set after either branch because a deserialized instance comes back without the
            // transient context, and save needs it to reach AppPreferences.
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    private void save() {
        AppPreferences.getInstance(context).setTokens(BackendService.getGson().toJson(this));
    }

    /**
     * Appends without checking for an entry with the same token, so repeated calls add duplicates;
     * the list is created lazily because a fresh or restored session may have none.
     */
    public void addResidentToken(String token, int buildingId, int residentUnitId, String residentUnitTitle, ResidentRole residentRole) {
        if (residentTokens == null)
            residentTokens = new ArrayList<>();
        residentTokens.add(new ResidentToken(token, buildingId, residentUnitId, residentUnitTitle, residentRole));
        save();
    }

    public ManagerToken getManagerToken() {
        return managerToken;
    }

    /**
     * Returns the field itself, or null when no resident token was ever added.
     */
    public List<ResidentToken> getResidentTokens() {
        return residentTokens;
    }

    public void removeResidentToken(String token) {
        if (residentTokens == null)
            return;
        // Only the first matching entry is removed; the break also ends the for-each right after
        // the removal, which would otherwise throw ConcurrentModificationException on the next
        // step.
        for (ResidentToken item : residentTokens)
            if (item.getToken().equals(token)) {
                residentTokens.remove(item);
                break;
            }
        // Runs even when no token matched, rewriting unchanged JSON.
        save();
    }

    /**
     * Replaces any earlier manager token outright, so only one is kept.
     */
    public void setManagerToken(int userId, String mobileNumber, String token) {
        this.managerToken = new ManagerToken(userId, mobileNumber, token);
        save();
    }

    public class ResidentToken {
        @SerializedName(value = "token")
        private String token;
        @SerializedName(value = "building_id")
        private int buildingId;
        @SerializedName(value = "resident_unit_id")
        private int residentUnitId;
        @SerializedName(value = "resident_unit_title")
        private String residentUnitTitle;
        @SerializedName(value = "resident_role")
        private ResidentRole residentRole;

        public ResidentToken(String token, int buildingId, int residentUnitId, String residentUnitTitle, ResidentRole residentRole) {
            this.token = token;
            this.buildingId = buildingId;
            this.residentUnitId = residentUnitId;
            this.residentUnitTitle = residentUnitTitle;
            this.residentRole = residentRole;
        }

        public String getToken() {
            return token;
        }

        public int getBuildingId() {
            return buildingId;
        }

        /**
         * Boxes the stored int, so the result is never null.
         */
        public Integer getResidentUnitId() {
            return residentUnitId;
        }

        // Falls back to tenant when no role is stored
        public ResidentRole getResidentRole() {
            return residentRole == null ? ResidentRole.Tenant : residentRole;
        }

        public String getResidentUnitTitle() {
            return residentUnitTitle;
        }
    }

    public class ManagerToken {
        @SerializedName(value = "id")
        private int userId;
        @SerializedName(value = "mobile_number")
        private String mobileNumber;

        @SerializedName(value = "token")
        private String token;

        public ManagerToken(int userId, String mobileNumber, String token) {
            this.userId = userId;
            this.mobileNumber = mobileNumber;
            this.token = token;
        }

        public String getToken() {
            return token;
        }

        public String getMobileNumber() {
            return mobileNumber;
        }

        public int getUserId() {
            return userId;
        }
    }
}
