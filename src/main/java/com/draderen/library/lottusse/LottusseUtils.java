package com.draderen.library.lottusse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each getter treats every path element except the last as a nested object key and reads the last
 * one with the matching opt call. A null json or an empty path returns the default.
 */
public class LottusseUtils {

	/**
	 * Search for a boolean value using the path provided. Boolean false will be returned
	 * if the object is not found.
	 * @param json
	 * @param path
	 * @return
	 */
	public static boolean getBoolean(JSONObject json, String... path) {
		JSONObject tmp = json;
		boolean result = false;

		if (tmp != null) {
			// The walk stops once a step is missing or not an object. For example, path ("a", "b",
			// "c") with "a" missing ends after the first step and returns the default.
			for (int i = 0; tmp != null && i < path.length; ++i) {
				if (i == path.length - 1) {
					result = tmp.optBoolean(path[i]);
				} else {
					tmp = tmp.optJSONObject(path[i]);
				}
			}
		}

		return result;
	}

	/**
	 * Search for a double value using the path provided.
	 * @param json
	 * @param path
	 * @return
	 */
	public static double getDouble(JSONObject json, String... path) {
		JSONObject tmp = json;
		double result = 0.0;

		if (tmp != null) {
			for (int i = 0; tmp != null && i < path.length; ++i) {
				if (i == path.length - 1) {
					// optDouble gives NaN for a missing final key, so 0.0 comes back only when the
					// path breaks before the last step. getFloat behaves the same way.
					result = tmp.optDouble(path[i]);
				} else {
					tmp = tmp.optJSONObject(path[i]);
				}
			}
		}

		return result;
	}

	/**
	 * Search for a float value using the path provided.
	 * @param json
	 * @param path
	 * @return
	 */
	public static float getFloat(JSONObject json, String... path) {
		JSONObject tmp = json;
		float result = 0;

		if (tmp != null) {
			for (int i = 0; tmp != null && i < path.length; ++i) {
				if (i == path.length - 1) {
					result = (float) tmp.optDouble(path[i]);
				} else {
					tmp = tmp.optJSONObject(path[i]);
				}
			}
		}

		return result;
	}

	/**
	 * Search for a int value using the path provided.
	 * @param json
	 * @param path
	 * @return
	 */
	public static int getInt(JSONObject json, String... path) {
		JSONObject tmp = json;
		int result = 0;

		if (tmp != null) {
			for (int i = 0; tmp != null && i < path.length; ++i) {
				if (i == path.length - 1) {
					// optInt gives 0 for a missing key and truncates fractions; for example, 2.9
					// reads as 2.
					result = tmp.optInt(path[i]);
				} else {
					tmp = tmp.optJSONObject(path[i]);
				}
			}
		}

		return result;
	}

	/**
	 * Search for a json array using the path provided. Null will be returned
	 * if the object is not found.
	 * @param json
	 * @param path
	 * @return
	 */
	public static JSONArray getJSONArray(JSONObject json, String... path) {
		JSONObject tmp = json;
		JSONArray result = null;

		if (tmp != null) {
			for (int i = 0; tmp != null && i < path.length; ++i) {
				if (i == path.length - 1) {
					result = tmp.optJSONArray(path[i]);
				} else {
					tmp = tmp.optJSONObject(path[i]);
				}
			}
		}

		return result;
	}

	/**
	 * Search for a json object using the path provided.
	 * @param json
	 * @param path
	 * @return
	 */
	public static JSONObject getJSONObject(JSONObject json, String... path) {
		JSONObject tmp = json;
		JSONObject result = null;

		if (tmp != null) {
			for (int i = 0; tmp != null && i < path.length; ++i) {
				if (i == path.length - 1) {
					result = tmp.optJSONObject(path[i]);
				} else {
					tmp = tmp.optJSONObject(path[i]);
				}
			}
		}

		return result;
	}

	/**
	 * Search for a string using the path provided. Empty string will be returned
	 * if the object is not found.
	 * @param json
	 * @param path
	 * @return
	 */
	public static String getString(JSONObject json, String... path) {
		JSONObject tmp = json;
		String result = null;

		if (tmp != null) {
			for (int i = 0; tmp != null && i < path.length; ++i) {
				if (i == path.length - 1) {
					// A missing final key yields "", but a null json, an empty path or a missing
					// intermediate object leaves the result null.
					result = tmp.optString(path[i]);
				} else {
					tmp = tmp.optJSONObject(path[i]);
				}
			}
		}

		return result;
	}

	/**
	 * Check if the result is any of the OK codes and, therefore, the content is up to date
	 * @param result
	 * @return
	 */
	public static boolean isUpToDate(LottusseUpdateStatus result) {
		// Only UPDATED and NO_UPDATE_NEEDED count; every other status, and null, gives false.
		return result == LottusseUpdateStatus.UPDATED || result == LottusseUpdateStatus.NO_UPDATE_NEEDED;
	}
}
