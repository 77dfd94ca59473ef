/*
 * Static readers for a named private SharedPreferences file: each call opens the file by name and
 * returns the stored value, or defaultValue when the key is absent. The private constructor keeps
 * the class from being instantiated.
 */
package com.draderen.library.data;

import android.content.Context;

/**
 * Reads values kept in a named SharedPreferences file.
 */
public class SavedPreferences {

	private SavedPreferences() {

	}

	public static String getString(Context context, String file, String key, String defaultValue) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, defaultValue);
	}

	public static long getLong(Context context, String file, String key, long defaultValue) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE).getLong(key, defaultValue);
	}
}
