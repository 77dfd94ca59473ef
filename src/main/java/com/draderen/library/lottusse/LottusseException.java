package com.draderen.library.lottusse;

/**
 * Error with one of Lottusse's negative codes (for example -100005 for a failed request).
 */
public class LottusseException extends Exception {

	private final int code;

	public LottusseException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	public LottusseException(int code, String msg, Throwable cause) {
		super(msg, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
