package com.sap.xsa.core.instancemanager.util;

/**
 * A response body read as an object, together with the HTTP response code it came with.
 */
public class ResponseWithCode<T> {
	private final T result;
	private final int responseCode;

	public ResponseWithCode(T result, int responseCode) {
		this.result = result;
		this.responseCode = responseCode;
	}

	public T getResult() {
		return result;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
