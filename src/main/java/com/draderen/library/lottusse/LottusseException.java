package com.draderen.library.lottusse;

/**
 * Error with one of Lottusse's negative codes (for example -100005 for a failed request).
 */
public class LottusseException extends Exception {

	public LottusseException(int code, String msg) {
		super(msg);
	}

	public LottusseException(int code, String msg, Throwable cause) {
		super(msg, cause);
	}
}
