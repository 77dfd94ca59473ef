package com.draderen.library.net;

/**
 * Result of a NetworkManager call: a code (NetworkManager.OK or one of its ERROR_ values) with the
 * text body or error message, or the byte body.
 */
public class ServiceResponse {

    public final int code;
    public final String text;
    public final byte[] bytes;

    public ServiceResponse(int code) {
        this(code, null, null);
    }

    public ServiceResponse(int code, String text) {
        this(code, text, null);
    }

    public ServiceResponse(int code, byte[] bytes) {
        this(code, null, bytes);
    }

    private ServiceResponse(int code, String text, byte[] bytes) {
        this.code = code;
        this.text = text;
        this.bytes = bytes;
    }
}
