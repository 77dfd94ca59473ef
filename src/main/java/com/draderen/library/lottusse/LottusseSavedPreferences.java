/*
 * Static accessors over the private "lottusse" preferences file. Site codes are keyed by a prefix
 * plus client, app and version joined with underscores, so client "a", app "b" and version "2"
 * give "country_a_b_2"; a null part appears as "null" in the key. Getters return null for unset
 * codes, and setters commit, writing to disk before they return.
 */
package com.draderen.library.lottusse;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Selected site codes (per client, app and Content Version) and the timestamp of each local file.
 */
public class LottusseSavedPreferences {

	private static final String PREFS_NAME = "lottusse";

	/**
	 * Package-private, so other Lottusse classes can reach the same file directly.
	 */
	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getLastSelectedCountryCode(Context context, String clientName, String appName, String contentVersion) {
		return prefs(context).getString("country_" + clientName + "_" + appName + "_" + contentVersion, null);
	}

	public static void setLastSelectedCountryCode(Context context, String clientName, String appName, String contentVersion, String countryCode) {
		prefs(context).edit().putString("country_" + clientName + "_" + appName + "_" + contentVersion, countryCode).commit();
	}

	public static String getLastSelectedLanguageCode(Context context, String clientName, String appName, String contentVersion) {
		return prefs(context).getString("language_" + clientName + "_" + appName + "_" + contentVersion, null);
	}

	public static void setLastSelectedLanguageCode(Context context, String clientName, String appName, String contentVersion, String languageCode) {
		prefs(context).edit().putString("language_" + clientName + "_" + appName + "_" + contentVersion, languageCode).commit();
	}

	public static long getFileTimestamp(Context context, String name) {
		// 0 when nothing was ever saved for that name.
		return prefs(context).getLong("timestamp_" + name, 0);
	}

	public static void setFileTimestamp(Context context, String name, long timestamp) {
		prefs(context).edit().putLong("timestamp_" + name, timestamp).commit();
	}
}
