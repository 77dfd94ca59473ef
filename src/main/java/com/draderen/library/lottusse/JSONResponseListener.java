package com.draderen.library.lottusse;

import org.json.JSONObject;

/**
 * Answer of an asynchronous JSON request.
 */
public interface JSONResponseListener {

	void done(JSONObject response, String url);

	void failure(Exception e);
}
