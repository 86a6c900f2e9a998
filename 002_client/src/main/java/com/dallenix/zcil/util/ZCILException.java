package com.dallenix.zcil.util;

/**
 * An error reported by the server, or met while talking to it, with its numeric code.
 */
public class ZCILException extends Exception {
	private int code;

	public ZCILException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
