package com.bribero.core.http;

/**
 * A failed HTTP request. The response code is 0 when no response was read.
 */
public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	private static final int HTTP_CONFLICT = 409;

	private final int responseCode;

	public HttpException(int responseCode, String message, Throwable cause) {
		super(message, cause);
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}

	/** @return true when the server answered 409 Conflict. */
	public boolean isConflict() {
		return responseCode == HTTP_CONFLICT;
	}
}
