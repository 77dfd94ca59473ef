/*
 * Static getters and setters over one private SharedPreferences file; each member reads or writes
 * a single key and returns its default when the key was never written. Each write calls commit(),
 * which reaches disk before returning, so setters block the calling thread and a read right after
 * a set sees the new value. Ints, colors and doubles are all stored as longs, and two install ids
 * are generated on first read. Some keys, such as userId, the tracking flags and the fake values,
 * have getters only in this class.
 */
package com.draderen.library.mmm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Settings and state of the MMM library, kept in their own preferences file.
 */
public class MMMSavedPreferences {

    /**
     * Its own file name, so these keys cannot clash with other preference files such as the
     * "lottusse" one.
     */
    private static final String PREFS_NAME = "MMMSavedPreferences";

    /**
     * Looked up again on each call; every helper below opens the same named file, so they all
     * share one store.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    private static void putString(Context context, String key, String value) {
        // commit() is synchronous, unlike apply(), so the value is on disk when the setter
        // returns.
        prefs(context).edit().putString(key, value).commit();
    }

    private static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    private static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    private static long getLong(Context context, String key, long defaultValue) {
        return prefs(context).getLong(key, defaultValue);
    }

    /**
     * Int values pass through here widened to long; their getters cast back with (int), which
     * restores the original int.
     */
    private static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).commit();
    }

    /**
     * Created on first read and kept for the life of the install.
     */
    private static synchronized String getOrCreateId(Context context, String key) {
        // The method is static synchronized, so it locks the class: two threads asking at once
        // both get the UUID the first one stored, instead of each generating and saving its own.
        // The lock covers both id keys and holds only within one process.
        String id = getString(context, key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            putString(context, key, id);
        }
        return id;
    }

    public static String getMID(Context context) {
        // "mid" and "anonymousMid" are two independent random ids, so anonymous position logging
        // does not share the main id.
        return getOrCreateId(context, "mid");
    }

    public static String getAnonymousUserPositionLoggingMID(Context context) {
        return getOrCreateId(context, "anonymousMid");
    }

    public static String getApiKey(Context context) {
        return getString(context, "apiKey", null);
    }

    public static void setApiKey(Context context, String apiKey) {
        putString(context, "apiKey", apiKey);
    }

    public static String getAppName(Context context) {
        return getString(context, "appName", null);
    }

    public static void setAppName(Context context, String appName) {
        putString(context, "appName", appName);
    }

    public static String getDefaultActivityToLoad(Context context) {
        return getString(context, "defaultActivity", null);
    }

    public static void setDefaultActivityToLoad(Context context, String className) {
        putString(context, "defaultActivity", className);
    }

    public static int getIconResourceId(Context context) {
        // Stored as a long and cast back; 0 when unset, which Android never assigns as a resource
        // id.
        return (int) getLong(context, "iconResourceId", 0);
    }

    public static void setIconResourceId(Context context, int resourceId) {
        putLong(context, "iconResourceId", resourceId);
    }

    /**
     * Push is enabled until the user unregisters, so the app registers on its first start.
     */
    public static boolean isMMMEnabled(Context context) {
        return getBoolean(context, "mmmEnabled", true);
    }

    public static void setMMMEnabled(Context context, boolean enabled) {
        putBoolean(context, "mmmEnabled", enabled);
    }

    public static String getToken(Context context) {
        return getString(context, "token", null);
    }

    public static void setToken(Context context, String token) {
        putString(context, "token", token);
    }

    public static String getUserId(Context context) {
        // Returns an empty string, not null, when unset.
        return getString(context, "userId", "");
    }

    public static boolean isSoundEnabled(Context context) {
        return getBoolean(context, "sound", true);
    }

    public static void setSoundEnabled(Context context, boolean enabled) {
        putBoolean(context, "sound", enabled);
    }

    public static boolean isVibrationEnabled(Context context) {
        return getBoolean(context, "vibration", true);
    }

    public static void setVibrationEnabled(Context context, boolean enabled) {
        putBoolean(context, "vibration", enabled);
    }

    public static boolean isLightEnabled(Context context) {
        return getBoolean(context, "light", true);
    }

    public static void setLightEnabled(Context context, boolean enabled) {
        putBoolean(context, "light", enabled);
    }

    public static int getLedColor(Context context) {
        // 0xFFFFFFFF is the int -1; getLong widens it to long -1 and the cast gives back
        // 0xFFFFFFFF. Any color round-trips the same way, e.g. 0xFF00FF00 is stored as a negative
        // long and read back unchanged.
        return (int) getLong(context, "ledColor", 0xFFFFFFFF);
    }

    public static void setLedColor(Context context, int color) {
        putLong(context, "ledColor", color);
    }

    public static boolean getPostLocalNotificationWhenPushReceivedInForeground(Context context) {
        return getBoolean(context, "postInForeground", false);
    }

    public static String getCountryCode(Context context) {
        // MMM.getDefaultCountryCode() runs on every read, since Java evaluates the argument even
        // when a stored code exists; the same holds for the language and timezone defaults below.
        return getString(context, "country", MMM.getDefaultCountryCode());
    }

    public static void setCountryCode(Context context, String countryCode) {
        putString(context, "country", countryCode);
    }

    public static String getLanguageCode(Context context) {
        return getString(context, "language", MMM.getDefaultLanguageCode());
    }

    public static void setLanguageCode(Context context, String language) {
        putString(context, "language", language);
    }

    public static int getTimezoneOffset(Context context) {
        // Minutes, per the setter; the stored long is cast back to int.
        return (int) getLong(context, "timezone", MMM.getDefaultTimezoneOffset());
    }

    public static void setTimezoneOffset(Context context, int minutes) {
        putLong(context, "timezone", minutes);
    }

    public static double getLocationLatitude(Context context) {
        // SharedPreferences has no double type, so the raw bits are stored and restored exactly;
        // unset reads as bits 0, which is 0.0, and cannot be told apart from a stored 0.0.
        return Double.longBitsToDouble(getLong(context, "lat", 0));
    }

    public static void setLocationLatitude(Context context, double latitude) {
        putLong(context, "lat", Double.doubleToLongBits(latitude));
    }

    public static double getLocationLongitude(Context context) {
        return Double.longBitsToDouble(getLong(context, "lng", 0));
    }

    public static void setLocationLongitude(Context context, double longitude) {
        putLong(context, "lng", Double.doubleToLongBits(longitude));
    }

    public static void setLastLocationServicesEnabled(Context context, boolean enabled) {
        // Written here but read by no getter in this class.
        putBoolean(context, "locationEnabled", enabled);
    }

    public static boolean getTrackSignificantLocationUpdates(Context context) {
        return getBoolean(context, "trackLocation", true);
    }

    public static boolean getLogUserPositionUpdates(Context context) {
        return getBoolean(context, "logPosition", false);
    }

    public static boolean getAnonymousLogUserPositionUpdates(Context context) {
        return getBoolean(context, "anonymousLogPosition", false);
    }

    public static String getLastCheckinJsonString(Context context) {
        // The last check-in as JSON text, null when none was saved.
        return getString(context, "lastCheckin", null);
    }

    public static void setLastCheckinJsonString(Context context, String json) {
        putString(context, "lastCheckin", json);
    }

    public static long getLastCheckinTimestamp(Context context) {
        // Milliseconds, per the setter; 0 when no check-in was recorded.
        return getLong(context, "lastCheckinTime", 0);
    }

    public static void setLastCheckinTimestamp(Context context, long millis) {
        putLong(context, "lastCheckinTime", millis);
    }

    public static boolean isFirstInboxRequest(Context context) {
        // Reads true until something stores false.
        return getBoolean(context, "firstInboxRequest", true);
    }

    public static void setFirstInboxRequest(Context context, boolean first) {
        putBoolean(context, "firstInboxRequest", first);
    }

    /**
     * In seconds.
     */
    public static long getInboxPushValidityTimeOffset(Context context) {
        return getLong(context, "inboxValidityOffset", MMM.DEFAULT_INBOX_VALIDITY_OFFSET);
    }

    /**
     * In seconds.
     */
    public static long getGeofenceWaitingTimeToRepeatCampaign(Context context) {
        return getLong(context, "geofenceWaitingTime", MMM.DEFAULT_GEOFENCE_WAITING_TO_REPEAT);
    }

    public static long getLastGeofenceTriggerCountForCampaignId(Context context, int campaignId) {
        // One key per campaign, e.g. campaign 42 uses "geofenceCount_42"; 0 when that campaign
        // never triggered. Nothing in this class removes these keys.
        return getLong(context, "geofenceCount_" + campaignId, 0);
    }

    public static void setLastGeofenceTriggerCountForCampaignId(Context context, int campaignId, long count) {
        putLong(context, "geofenceCount_" + campaignId, count);
    }

    public static long getLastGeofenceTriggeredPushTimestampForCampaignId(Context context, int campaignId) {
        // Seconds, per the setter; 0 when the campaign never triggered.
        return getLong(context, "geofenceTime_" + campaignId, 0);
    }

    public static void setLastGeofenceTriggeredPushTimestampForCampaignId(Context context, int campaignId, long seconds) {
        putLong(context, "geofenceTime_" + campaignId, seconds);
    }

    public static boolean isFakingEnabled(Context context) {
        // False unless set elsewhere; each fake getter below returns null when its key is unset.
        return getBoolean(context, "faking", false);
    }

    public static String getFakeAppVersion(Context context) {
        return getString(context, "fakeAppVersion", null);
    }

    public static String getFakeBuild(Context context) {
        return getString(context, "fakeBuild", null);
    }

    public static String getFakeMMMVersion(Context context) {
        return getString(context, "fakeMMMVersion", null);
    }

    public static String getFakeOSVersion(Context context) {
        return getString(context, "fakeOSVersion", null);
    }

    public static String getFakePackageName(Context context) {
        return getString(context, "fakePackageName", null);
    }

    public static String getFakeApiKey(Context context) {
        return getString(context, "fakeApiKey", null);
    }
}
