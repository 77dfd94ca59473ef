package com.draderen.library.lottusse;

import android.util.Log;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One country and language site. Its content maps follow the same rule as LottusseGlobal: a key
 * with a null value means declared but not loaded.
 */
public class LottusseSite {
	
	private static final String TAG = LottusseSite.class.getName();
	
	/**
	 * The country code of the site
	 */
	private String countryCode = null;
	/**
	 * The country name of the site
	 */
	private String countryName = null;
	/**
	 * The language code of the site
	 */
	private String languageCode = null;
	/**
	 * The language name of the site
	 */
	private String languageName = null;
	/**
	 * A map with all the specific and translation data lined with its name
	 */
	private Map<String, LottusseStructuredContent> structuredContents = new HashMap<String, LottusseStructuredContent>();
	/**
	 * A map with all the specific binary content data lined with its name
	 */
	private Map<String, LottusseBinaryContent> binaryContents = new HashMap<String, LottusseBinaryContent>();

	/**
	 * Parse the site data
	 * @param data
	 * @return The parsed data or null if not readable
	 */
	public static LottusseSite parseSiteData(byte[] data) {
		JSONObject jobj = null;
		
		try {
			String content = new String(data, Charset.forName("UTF-8"));
			jobj = new JSONObject(content);
		} catch (JSONException ex) {
			// Bytes are decoded as UTF-8, and a JSONException returns null.
			Log.e(TAG, "Error parsing structured content data", ex);
			return null;
		}
		
		return parseSiteJSONObject(jobj);
	}
	
	/**
	 * Parse the site data in a JSON object
	 * @param jobj - The JSON object containing the site data
	 * @return The parsed data or null if not readable
	 */
	public static LottusseSite parseSiteJSONObject(JSONObject jobj) {
		LottusseSite result;

		try {
			result = new LottusseSite();
			// optString yields "" for missing codes instead of failing, whereas LottusseGlobal
			// requires "cc" and "lc" when it builds the site key.
			result.countryCode = jobj.optString("cc");
			result.countryName = jobj.optString("cn");
			result.languageCode = jobj.optString("lc");
			result.languageName = jobj.optString("ln");

			// The translation content is always registered for every site
			result.structuredContents.put("translation", null);

			// Put the keys for all the structured contents defined in the data
			JSONArray jcontent = jobj.getJSONArray("sc");
			for (int i = 0, ni = jcontent.length(); i < ni; ++i) {
				result.structuredContents.put(jcontent.getString(i), null);
			}
			
			// Put the keys for all the binary contents defined in the data
			jcontent = jobj.getJSONArray("bc");
			for (int i = 0, ni = jcontent.length(); i < ni; ++i) {
				result.binaryContents.put(jcontent.getString(i), null);
			}
		} catch(JSONException ex) {
			// Returns null on failure, and LottusseGlobal stores that null under the site's key.
			Log.e(TAG, "Error parsing Site file ", ex);
			result = null;
		}

		return result;
	}

	/**
	 * Get the specified binary content loaded for this site
	 * @param name
	 * @return
	 */
	public LottusseBinaryContent getBinaryContent(String name) {
		return binaryContents.get(name);
	}
	
	/**
	 * Get the list of binary contents handled as part of the data loaded.
	 * @return
	 */
	public Set<String> getBinaryContentNames() {
		// Live key set; removing a name from it also removes the entry from the map.
		return binaryContents.keySet();
	}
	
	/**
	 * Get the country code 
	 * @return The country code
	 */
	public String getCountryCode() {
		return countryCode;
	}

	/**
	 * Get the country name
	 * @return The country name
	 */
	public String getCountryName() {
		return countryName;
	}

	/**
	 * Get the language code 
	 * @return The language code
	 */
	public String getLanguageCode() {
		return languageCode;
	}

	/**
	 * Get the language name 
	 * @return The language name
	 */
	public String getLanguageName() {
		return languageName;
	}

	/**
	 * Get the specified structured content loaded for this site
	 * @param name
	 * @return
	 */
	public LottusseStructuredContent getStructuredContent(String name) {
		return structuredContents.get(name);
	}
	
	/**
	 * Get the list of structured contents handled as part of the data loaded.
	 * @return
	 */
	public Set<String> getStructuredContentNames() {
		return structuredContents.keySet();
	}
	
	/**
	 * Get the site translation information
	 * @return The site translation
	 */
	public LottusseStructuredContent getTranslation() {
		// Null until setStructuredContent("translation", ...) stores a value.
		return structuredContents.get("translation");
	}

	/**
	 * Check if the specific binary content is loaded.
	 * @param contentName - The name of the content
	 * @return true if the binary content is loaded or false otherwise
	 */
	public boolean isBinaryContentLoaded(String contentName) {
		return binaryContents.get(contentName) != null ? true : false;
	}
	
	/**
	 * Check if the specific structured content is loaded.
	 * @param contentName - The name of the content
	 * @return true if the structured content is loaded or false otherwise
	 */
	public boolean isStructuredContentLoaded(String contentName) {
		return structuredContents.get(contentName) != null ? true : false;
	}
	
	/**
	 * Check if the translation data of this site has been loaded.
	 * @return true if the translation is loaded or false otherwise
	 */
	public boolean isTranslationLoaded() {
		return isStructuredContentLoaded("translation");
	}
	
	public LottusseSite() {}
	
	/**
	 * Store the loaded binary content
	 * @param name
	 * @param content
	 */
	public void setBinaryContent(String name, LottusseBinaryContent content) {
		binaryContents.put(name, content);
	}

	/**
	 * Store the loaded structured content
	 * @param name
	 * @param content
	 */
	public void setStructuredContent(String name, LottusseStructuredContent content) {
		structuredContents.put(name, content);
	}
}
