/*
 * Wraps one parsed JSON document and offers typed reads of nested values by a path of keys. The
 * bytes are decoded as UTF-8, and each getter hands the path to LottusseUtils with this document
 * as the root.
 */
package com.draderen.library.lottusse;

import android.util.Log;

import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LottusseStructuredContent {

	private static final String TAG = LottusseStructuredContent.class.getName();

	/**
	 * The content data itself
	 */
	private JSONObject content = null;

	/**
	 * Parse the structured content data
	 * @param data
	 * @return The content data parsed or null if not readable
	 */
	public static LottusseStructuredContent parseStructuredContentData(byte[] data) {
		// Unreadable JSON is logged, and the caller gets null, not an object with no content.
		LottusseStructuredContent result = null;
		JSONObject jobj = null;

		try {
			String content = new String(data, Charset.forName("UTF-8"));
			jobj = new JSONObject(content);
		} catch (JSONException ex) {
			Log.e(TAG, "Error parsing structured content data", ex);
		}
		if (jobj != null) {
			result = new LottusseStructuredContent();
			result.content = jobj;
		}

		return result;
	}

	/**
	 * Each getter follows every key but the last through nested objects and reads the last one as
	 * the requested type. A missing step along the way, or an empty path, gives the type's default
	 * (false, 0, or null).
	 */
	public boolean getBoolean(String... path) {
		return LottusseUtils.getBoolean(content, path);
	}

	public JSONObject getContent() {
		return content;
	}

	/**
	 * A missing last key gives NaN from optDouble, but a missing object earlier in the path gives
	 * 0.0.
	 */
	public double getDouble(String... path) {
		return LottusseUtils.getDouble(content, path);
	}

	public float getFloat(String... path) {
		return LottusseUtils.getFloat(content, path);
	}

	public int getInt(String... path) {
		return LottusseUtils.getInt(content, path);
	}

	public JSONArray getJSONArray(String... path) {
		return LottusseUtils.getJSONArray(content, path);
	}

	public JSONObject getJSONObject(String... path) {
		return LottusseUtils.getJSONObject(content, path);
	}

	public String getString(String... path) {
		return LottusseUtils.getString(content, path);
	}
}
