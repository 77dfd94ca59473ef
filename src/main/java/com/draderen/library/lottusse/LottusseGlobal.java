package com.draderen.library.lottusse;

import android.util.Log;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed global configuration. Content names are registered with a null value; a present key with
 * a null value means declared but not loaded, and the is*Loaded checks rely on that.
 */
public class LottusseGlobal {
	
	private static final String TAG = LottusseGlobal.class.getName();

	/**
	 * The latest version of the cache
	 */
	private String latestAvailableVersion = null;
	/**
	 * The default site
	 */
	private LottusseSite defaultSite = null;
	/**
	 * The list of sites defined on the structured content data
	 */
	private Map<String, LottusseSite> sites = new HashMap<String, LottusseSite>();
	/**
	 * A map with all the specific structured content data linked with its name
	 */
	private Map<String, LottusseStructuredContent> structuredContents = new HashMap<String, LottusseStructuredContent>();
	/**
	 * A map with all the specific binary content data linked with its name
	 */
	private Map<String, LottusseBinaryContent> binaryContents = new HashMap<String, LottusseBinaryContent>();
	/**
	 * The list of versions in the global data and its details as they appear.
	 */
	private JSONArray versions = null;
	
	/**
	 * Parse the global data
	 * @param data
	 * @return The parsed data or null if not readable
	 */
	public static LottusseGlobal parseGlobalData(byte[] data) {
		JSONObject jobj = null;
		
		try {
			// Bytes are always decoded as UTF-8. Only JSONException is caught, so malformed JSON
			// returns null.
			String content = new String(data, Charset.forName("UTF-8"));
			jobj = new JSONObject(content);
		} catch (JSONException ex) {
			Log.e(TAG, "Error parsing structured content data", ex);
			return null;
		}
		
		return parseGlobalJSONObject(jobj);
	}
	
	/**
	 * Parse the global data in a JSON object
	 * @param jobj - The JSON object containing the global data
	 * @return The parsed data or null if not readable
	 */
	public static LottusseGlobal parseGlobalJSONObject(JSONObject jobj) {
		LottusseGlobal result;

		try {
			result = new LottusseGlobal();
			
			result.versions = jobj.getJSONArray("versions");
			// The first entry of "versions" is taken as the latest version. An empty array throws
			// here, and the whole parse then returns null.
			result.latestAvailableVersion = result.versions.getJSONObject(0).optString("version");
			
			// Put the keys for all the structured contents defined in the data
			JSONArray jcontent = jobj.getJSONArray("sc");
			for (int i = 0, ni = jcontent.length(); i < ni; ++i) {
				// Duplicate names collapse into a single key, and setStructuredContent later fills
				// in the value.
				result.structuredContents.put(jcontent.getString(i), null);
			}
			
			// Put the keys for all the binary contents defined in the data
			jcontent = jobj.getJSONArray("bc");
			for (int i = 0, ni = jcontent.length(); i < ni; ++i) {
				result.binaryContents.put(jcontent.getString(i), null);
			}

			// Parse all the sites
			jcontent = jobj.getJSONArray("sites");
			for (int i = 0, ni = jcontent.length(); i < ni; ++i) {
				JSONObject site = jcontent.getJSONObject(i);
				String cc = site.getString("cc");
				String lc = site.getString("lc");
				// The key format "cc_lc" must match the one getSite builds. A later site with the
				// same codes replaces the earlier one, and a site that fails to parse is stored as
				// null.
				result.sites.put(cc + "_" + lc, LottusseSite.parseSiteJSONObject(site));
			}
			
			// Store a reference of the reference site
			result.defaultSite = result.getSite(jobj.getJSONObject("refsite").getString("cc"),
					jobj.getJSONObject("refsite").getString("lc"));
			
		} catch(JSONException ex) {
			// Any missing required key discards the whole object rather than returning partial
			// data.
			Log.e(TAG, "Error parsing Globalconfig file", ex);
			result = null;
		}

		return result;
	}

	public LottusseGlobal() {}
	
	/**
	 * Get the specified content from cache (if loaded)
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
		// Returns the map's live key set, so removing a name from it also removes the stored
		// content.
		return binaryContents.keySet();
	}
	
	/**
	 * Get the reference site defined on the global data
	 * @return The reference site or null if not defined
	 */
	public LottusseSite getDefaultSite() {
		return defaultSite;
	}

	/**
	 * Get the latest available version of loaded or loadable data
	 * @return
	 */
	public String getLatestAvailableVersion() {
		return latestAvailableVersion;
	}
	
	/**
	 * Get the specified site defined on the global data
	 * @param countryCode
	 * @param languageCode
	 * @return The site defined with the specified country and language code or null if not defined
	 */
	public LottusseSite getSite(String countryCode, String languageCode) {
		return sites.get(countryCode + "_" + languageCode);
	}
	
	/**
	 * Get all the sites defined on the global data
	 * @return All the sites or empty set if not defined any
	 */
	public Set<LottusseSite> getSites() {
		// Returns a copy, so changing the returned set does not affect the sites map.
		return new HashSet<LottusseSite>(sites.values());
	}
	
	/**
	 * Get the specified content from cache (if loaded)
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
	 * Get the list of versions and their information as they appear on the content data.
	 * @return
	 */
	public JSONArray getVersions() {
		return versions;
	}
	
	/**
	 * Check if the specific binary content is loaded.
	 * @param contentName - The name of the content
	 * @return true if the binary content is loaded or false otherwise
	 */
	public boolean isBinaryContentLoaded(String contentName) {
		// Returns false both for unknown names and for names that are declared but not yet loaded.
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
	 * Store the loaded binary content
	 * @param name
	 * @param content
	 */
	public void setBinaryContent(String name, LottusseBinaryContent content) {
		// Any name is accepted, even one not listed in "bc", and it then appears in
		// getBinaryContentNames.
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
