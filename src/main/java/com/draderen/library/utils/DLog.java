/*
 * Static logger writing every message under one tag at info, warning or error level;
 * String.valueOf turns a null message or throwable into the text "null", so Log never receives
 * null text.
 */
package com.draderen.library.utils;

import android.util.Log;

/**
 * Static logger of the library. Messages may be null.
 */
public class DLog {

	private static final String TAG = "Draderen";

	private DLog() {

	}

	public static void i(String message) {
		Log.i(TAG, String.valueOf(message));
	}

	public static void w(String message) {
		Log.w(TAG, String.valueOf(message));
	}

	public static void e(String message) {
		Log.e(TAG, String.valueOf(message));
	}

	public static void e(Throwable throwable) {
		Log.e(TAG, String.valueOf(throwable), throwable);
	}

	public static void e(String message, Throwable throwable) {
		Log.e(TAG, String.valueOf(message), throwable);
	}
}
