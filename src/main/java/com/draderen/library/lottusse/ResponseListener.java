package com.draderen.library.lottusse;

/**
 * Answer of an asynchronous request.
 */
public interface ResponseListener {

	void done(byte[] response, String url);

	void failure(Exception e);
}
