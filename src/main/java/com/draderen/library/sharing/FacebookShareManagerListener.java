/*
 * Receives Facebook share outcomes: success, or failure with an error description.
 */
package com.draderen.library.sharing;

public interface FacebookShareManagerListener {

	public void shareManagerFacebookSuccess();
	public void shareManagerFacebookError(String description);

}
