package com.draderen.library.mmm;

import java.io.Serializable;

import org.json.JSONObject;

public class MMMCustomTag implements Serializable {
	
	public String name = null;
	public String value = null;
	public String verbose = null;


	/**
	 * Builds a MMMCustomTag from a given JSONObject.
	 * @param json	The json to convert to MMMCustomTag
	 * @return	The MMMCustomTag object.
	 */
	public static MMMCustomTag fromJSON(JSONObject json) {
		MMMCustomTag tag = new MMMCustomTag();
		
		// optString returns "" for a missing key, so the fields are never null after fromJSON.
		tag.name = json.optString("name");
		tag.value = json.optString("value");
		tag.verbose = json.optString("verbose");
		
		return tag;
	}
	
	/**
	 * Returns a JSONObject representation of the MMMCustomTag.
	 * @return	The JSONObject, or null if it could not be built.
	 */
	public JSONObject toJSON(){
		JSONObject json = null;
		
		try {
			json = new JSONObject();
			// In org.json, putting a null value removes the key, so null fields are left out of
			// the output.
			json.put("name", name);
			json.put("value", value);
			json.put("verbose", verbose);
		} catch (Exception e) {
			json = null;
		};
		
		return json;
	}
}
