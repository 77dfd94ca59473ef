package com.draderen.library.lottusse;

/**
 * Holds the bytes of one binary content file.
 */
public class LottusseBinaryContent {

	private byte[] data = null;

	public static LottusseBinaryContent parseBinaryContentData(byte[] data) {
		LottusseBinaryContent result = new LottusseBinaryContent();
		result.data = data;
		return result;
	}

	public byte[] getData() {
		return data;
	}
}
