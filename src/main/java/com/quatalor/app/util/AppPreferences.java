/*
 * Keeps the app's persistent settings in the default SharedPreferences behind one process-wide
 * instance returned by getInstance. Setters route through putValue, which picks the typed editor
 * call from the value's runtime type, and getters read with fixed defaults. Two unread-count maps
 * are stored as JSON strings and cached in memory after their first load, with the tag "-2"
 * standing for every entry; changes to the notice-board map post a DataChangedEvent on the default
 * EventBus. Device and installation identifiers are generated lazily from an MD5 of the current
 * time and stored, so later calls return the same value.
 */
package com.quatalor.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.reflect.TypeToken;
import com.quatalor.app.app.events.DataChangedEvent;
import com.quatalor.app.data.BackendService;

import org.greenrobot.eventbus.EventBus;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.UUID;

public class AppPreferences {

    /**
     * These strings are the stored key names; renaming any of them leaves values already saved
     * under the old name unreachable.
     */
    public static final String REMOVE_ALL_DATA = "REMOVE_ALL_DATA";
    public static final String APP_RUNNING_COUNTER_FOR_RANKING = "APP_RUNNING_COUNTER_FOR_RANKING";
    public static final String TOKENS = "TOKENS";
    public static final String USER_EMAIL = "USER_EMAIL";
    public static final String RANKING_STATE = "RANKING_STATE";
    public static final String INSTALLATION_ID = "INSTALLATION_ID";
    public static final String NOTICE_BOARD_UNREAD_COUNT = "NOTICE_BOARD_UNREAD_COUNT";
    private static final String HINT_ADD_UNITS_V1 = "HINT_ADD_UNITS_V1";
    private static final String HINT_GO_TO_BUILDING_V1 = "HINT_GO_TO_BUILDING_V1";
    private static final String HINT_CHARGE_V1 = "HINT_CHARGE_V1";
    private static final String HINT_UNIT_CHARGE_V1 = "HINT_UNIT_CHARGE_V1";
    private static final String HINT_ADD_BUILDING_V1 = "HINT_ADD_BUILDING_V1";
    private static final String HINT_ADD_EXPENSES_INCOMES_V1 = "HINT_ADD_EXPENSES_INCOMES_V1";
    private static final String SHOW_INTRO_PAGE = "SHOW_INTRO_PAGE";
    private static final String HINT_UNIT_RESIDENT_ONLINE_PAYMENT_V1 = "HINT_UNIT_RESIDENT_ONLINE_PAYMENT_V1";
    private static final String HINT_TRANSACTIONS_V1 = "HINT_TRANSACTIONS_V1";
    private static final String IGNORED_VERSION = "IGNORED_VERSION";
    private static final String LATEST_VERSION = "LATEST_VERSION";
    private static final String MANDATORY_VERSION = "MANDATORY_VERSION";
    private static final String TEMPORARY_IGNORED_VERSION = "TEMPORARY_IGNORED_VERSION";
    private static final String CATCH_REQUEST_UNREAD_COUNT = "CATCH_REQUEST_UNREAD_COUNT";
    private static final String LAST_ACTIVATION_REQUEST_TIME_FOR_MANAGER = "LAST_ACTIVATION_REQUEST_TIME_FOR_MANAGER";
    private static final String ACTIVATION_REQUEST_ATTEMPT_COUNT = "ACTIVATION_REQUEST_ATTEMPT_COUNT";
    private static final String DEVICE_TOKEN = "DEVICE_TOKEN";
    private static final String LAST_RESIDENT_ID = "LAST_RESIDENT_ID";
    /**
     * Created lazily by getInstance and reset to null by clearAll, so the next getInstance builds
     * a fresh object over the same preferences file.
     */
    private static AppPreferences instance = null;
    private SharedPreferences prefs;
    /**
     * In-memory copy of the JSON map stored under NOTICE_BOARD_UNREAD_COUNT; null means not loaded
     * yet, and loadNoticeBoardUnread fills it on demand.
     */
    private HashMap<String, Integer> noticeBoardUnread = null;
    /**
     * In-memory copy of the JSON map stored under CATCH_REQUEST_UNREAD_COUNT; null means not
     * loaded yet, and loadCatchUnread fills it on demand.
     */
    private HashMap<String, Integer> catchUnread = null;

    private AppPreferences(Context context) {
        init(context);
    }

    /**
     * Supports exactly String, Integer, Boolean and Long; primitives passed by the setters are
     * autoboxed into these, and any other type throws IllegalArgumentException before anything is
     * written.
     */
    private void putValue(String name, Object value) {
        SharedPreferences.Editor editor = prefs.edit();

        if (value instanceof String)
            editor.putString(name, (String) value);
        else if (value instanceof Integer)
            editor.putInt(name, (int) value);
        else if (value instanceof Boolean)
            editor.putBoolean(name, (boolean) value);
        else if (value instanceof Long)
            editor.putLong(name, (long) value);
        else
            throw new IllegalArgumentException("Unsupported type: " + value.getClass().getSimpleName());

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following get already sees the new value.
        editor.apply();
    }

    /**
     * Synchronized so concurrent first calls create a single instance; the application context is
     * kept so the singleton never holds on to an activity.
     */
    public static synchronized AppPreferences getInstance(Context context) {
        if (instance == null)
            instance = new AppPreferences(context.getApplicationContext());
        return instance;
    }

    /**
     * Returns the 32-digit lowercase hex MD5 of s; if the MD5 algorithm is unavailable it returns
     * s itself unchanged.
     */
    private String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance(MD5);
            digest.reset();
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            BigInteger md5Hash = new BigInteger(1, messageDigest);
            // new BigInteger(1, ...) reads the digest as a positive number, and toString(16) then
            // drops leading zeros: a digest starting with byte 0x0a prints as 31 digits, so the
            // loop inserts one '0' to reach 32.
            StringBuilder md5Buffer = new StringBuilder(md5Hash.toString(16));
            // Left-pad with zeros to 32 hex digits
            while (md5Buffer.length() < 32) {
                md5Buffer.insert(0, "0");
            }
            return md5Buffer.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable; callers then get the raw input, such as the time
        // string.
        return s;
    }

    private void init(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Parses the stored JSON only while the cache is null; Gson returns null for the empty-string
     * default, and the second check turns that into an empty map, so callers can always use
     * catchUnread directly.
     */
    private void loadCatchUnread() {
        if (catchUnread == null) {
            catchUnread = BackendService.getGson().fromJson(
                    prefs.getString(CATCH_REQUEST_UNREAD_COUNT, ""),
                    new TypeToken<HashMap<String, Integer>>() {
                    }.getType());
        }
        if (catchUnread == null)
            catchUnread = new HashMap<>();
    }

    /**
     * Same lazy load as loadCatchUnread for the notice-board map; after
     * removeNoticeBoardUnread("-2") stores an empty string and drops the cache, this reload yields
     * an empty map.
     */
    private void loadNoticeBoardUnread() {
        if (noticeBoardUnread == null) {
            noticeBoardUnread = BackendService.getGson().fromJson(
                    prefs.getString(NOTICE_BOARD_UNREAD_COUNT, ""),
                    new TypeToken<HashMap<String, Integer>>() {
                    }.getType());
        }
        if (noticeBoardUnread == null)
            noticeBoardUnread = new HashMap<>();
    }

    /**
     * Notifies DataChangedEvent subscribers on the default EventBus.
     */
    private void postDataChanged() {
        EventBus.getDefault().post(new DataChangedEvent());
    }

    public void setIgnoredVersion(int versionCode) {
        putValue(IGNORED_VERSION, versionCode);
    }

    public void setLastActivationRequestTimeForManager(long lastActivationRequestTimeForManager) {
        putValue(LAST_ACTIVATION_REQUEST_TIME_FOR_MANAGER, lastActivationRequestTimeForManager);
    }

    public void setLatestVersion(int latestVersion) {
        putValue(LATEST_VERSION, latestVersion);
    }

    public void setMandatoryVersion(int mandatoryVersion) {
        putValue(MANDATORY_VERSION, mandatoryVersion);
    }

    /**
     * Stores the enum ordinal, so the order of RankingState constants must not change once values
     * have been saved.
     */
    public void setRankingState(RankingState rankingState) {
        putValue(RANKING_STATE, rankingState.ordinal());
    }

    public void setRemoveAllData(boolean value) {
        putValue(REMOVE_ALL_DATA, value);
    }

    public void setHintAddBuilding(boolean value) {
        putValue(HINT_ADD_BUILDING_V1, value);
    }

    public void setHintAddExpensesIncomes(boolean value) {
        putValue(HINT_ADD_EXPENSES_INCOMES_V1, value);
    }

    public void setHintAddUnits(boolean value) {
        putValue(HINT_ADD_UNITS_V1, value);
    }
    public void setHintCharge(boolean value) {
        putValue(HINT_CHARGE_V1, value);
    }
    public void setHintGoToBuilding(boolean value) {
        putValue(HINT_GO_TO_BUILDING_V1, value);
    }

    public void setShowIntroPage(boolean value) {
        putValue(SHOW_INTRO_PAGE, value);
    }

    public void setHintUnitResidentOnlinePayment(boolean value) {
        putValue(HINT_UNIT_RESIDENT_ONLINE_PAYMENT_V1, value);
    }

    public void setHintTransactions(boolean value) {
        putValue(HINT_TRANSACTIONS_V1, value);
    }

    public void setHintUnitCharge(boolean value) {
        putValue(HINT_UNIT_CHARGE_V1, value);
    }

    public void setTemporaryIgnoredVersion(int versionCode) {
        putValue(TEMPORARY_IGNORED_VERSION, versionCode);
    }

    public void setTokens(String tokens) {
        putValue(TOKENS, tokens);
    }

    public void setUserEmail(String email) {
        putValue(USER_EMAIL, email);
    }

    /**
     * Every hint flag defaults to true, so a hint counts as pending until its setter stores false.
     */
    public boolean isHintAddBuilding() {
        return prefs.getBoolean(HINT_ADD_BUILDING_V1, true);
    }

    public boolean isHintAddExpensesIncomes() {
        return prefs.getBoolean(HINT_ADD_EXPENSES_INCOMES_V1, true);
    }
    public boolean isHintAddUnits() {
        return prefs.getBoolean(HINT_ADD_UNITS_V1, true);
    }
    public boolean isHintCharge() {
        return prefs.getBoolean(HINT_CHARGE_V1, true);
    }
    public boolean isHintGoToBuilding() {
        return prefs.getBoolean(HINT_GO_TO_BUILDING_V1, true);
    }

    public boolean isShowIntroPage() {
        return prefs.getBoolean(SHOW_INTRO_PAGE, true);
    }

    public boolean isHintUnitResidentOnlinePayment() {
        return prefs.getBoolean(HINT_UNIT_RESIDENT_ONLINE_PAYMENT_V1, true);
    }

    public boolean isHintTransactions() {
        return prefs.getBoolean(HINT_TRANSACTIONS_V1, true);
    }

    /**
     * Tag "-2" wipes the whole map by storing an empty string and dropping the cache; any other
     * tag removes just that entry, and a missing tag leaves the map unchanged though it is still
     * rewritten. A DataChangedEvent is posted in both cases.
     */
    public void removeNoticeBoardUnread(String tag) {
        if ("-2".equals(tag)) {
            putValue(NOTICE_BOARD_UNREAD_COUNT, "");
            noticeBoardUnread = null;
        } else {
            loadNoticeBoardUnread();
            if (noticeBoardUnread.containsKey(tag)) {
                noticeBoardUnread.remove(tag);
            }
            putValue(NOTICE_BOARD_UNREAD_COUNT, BackendService.getGson().toJson(noticeBoardUnread));
        }
        postDataChanged();
    }

    public boolean isHintUnitCharge() {
        return prefs.getBoolean(HINT_UNIT_CHARGE_V1, true);
    }

    /**
     * Erases every key, including the device token and installation id, which are regenerated on
     * their next read; dropping instance makes the next getInstance build a new object, while an
     * instance held elsewhere keeps its cached unread maps.
     */
    public void clearAll(){
        prefs.edit().clear().apply();
        instance = null;
    }

    public int getActivationRequestAttemptCount() {
        return prefs.getInt(ACTIVATION_REQUEST_ATTEMPT_COUNT, 0);
    }

    public int getAppRunningCounter() {
        return prefs.getInt(APP_RUNNING_COUNTER_FOR_RANKING, 0);
    }

    /**
     * Tag "-2" sums every entry, e.g. {a=2, b=3} gives 5; a tag with no entry gives 0.
     */
    public int getCatchUnreadCount(String tag) {
        loadCatchUnread();
        if ("-2".equals(tag)) {
            int res = 0;
            for (Integer value : catchUnread.values())
                res += value;
            return res;
        } else if (catchUnread.containsKey(tag))
            return catchUnread.get(tag);
        else
            return 0;
    }

    /**
     * Created once and then reused: the 32-hex-digit MD5 of the current time, a dash and a
     * 36-character UUID make 69 characters, cut to the first 60, so the UUID's last nine
     * characters are dropped.
     */
    public String getDeviceToken() {
        String token = prefs.getString(DEVICE_TOKEN, null);
        if (token == null) {
            String time = String.valueOf(System.currentTimeMillis());
            token = md5(time);
            token += "-" + UUID.randomUUID().toString();
            token = token.substring(0, Math.min(60, token.length()));
            putValue(DEVICE_TOKEN, token);
        }
        return token;
    }

    /**
     * Each version getter returns -1 when no value has been stored.
     */
    public int getIgnoredVersion() {
        return prefs.getInt(IGNORED_VERSION, -1);
    }

    /**
     * Returns the stored id, or makes and stores a new one when none exists or generateNew is
     * true: the first 10 hex digits of the MD5 of the current time in milliseconds, so two ids
     * made in the same millisecond are equal.
     */
    public String getInstallationId(boolean generateNew) {
        String id = prefs.getString(INSTALLATION_ID, null);
        if (id == null || generateNew) {
            String time = String.valueOf(System.currentTimeMillis());
            id = md5(time).substring(0, 10);
            putValue(INSTALLATION_ID, id);
        }
        return id;
    }

    public long getLastActivationRequestTimeForManager() {
        return prefs.getLong(LAST_ACTIVATION_REQUEST_TIME_FOR_MANAGER, -1);
    }

    public int getLatestVersion() {
        return prefs.getInt(LATEST_VERSION, -1);
    }

    public int getMandatoryVersion() {
        return prefs.getInt(MANDATORY_VERSION, -1);
    }

    /**
     * Same lookup as getCatchUnreadCount over the notice-board map: "-2" sums all entries and an
     * unknown tag gives 0.
     */
    public int getNoticeBoardUnreadCount(String tag) {
        loadNoticeBoardUnread();
        if ("-2".equals(tag)) {
            int res = 0;
            for (Integer value : noticeBoardUnread.values())
                res += value;
            return res;
        } else if (noticeBoardUnread.containsKey(tag))
            return noticeBoardUnread.get(tag);
        else
            return 0;
    }

    /**
     * Reads the stored ordinal, defaulting to NotRanked; a stored number outside 0 to 2 makes the
     * array lookup throw.
     */
    public RankingState getRankingState() {
        return RankingState.values()[
                prefs.getInt(RANKING_STATE, RankingState.NotRanked.ordinal())
                ];
    }

    public int getTemporaryIgnoredVersion() {
        return prefs.getInt(TEMPORARY_IGNORED_VERSION, -1);
    }

    public String getTokens() {
        return prefs.getString(TOKENS, null);
    }

    /**
     * Defaults to an empty string, unlike getTokens, which returns null when nothing is stored.
     */
    public String getUserEmail() {
        return prefs.getString(USER_EMAIL, "");
    }

    public boolean isRemoveAllData() {
        return prefs.getBoolean(REMOVE_ALL_DATA, false);
    }

    /**
     * Read-increment-write counter: on an empty store the first call returns 1, then 2, and so on;
     * the new value is saved before it is returned.
     */
    public int nextResidentId() {
        int nextId = prefs.getInt(LAST_RESIDENT_ID, 0) + 1;
        putValue(LAST_RESIDENT_ID, nextId);
        return nextId;
    }

    public void setActivationRequestAttemptCount(int activationRequestAttemptCount) {
        putValue(ACTIVATION_REQUEST_ATTEMPT_COUNT, activationRequestAttemptCount);
    }

    public void setAppRunningCounter(int counter) {
        putValue(APP_RUNNING_COUNTER_FOR_RANKING, counter);
    }

    /**
     * Persisted by ordinal, so new constants belong at the end.
     */
    public enum RankingState {
        NotRanked,
        Ranked,
        RankingIgnored
    }
}
