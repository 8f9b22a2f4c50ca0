/*
 * ImClientException for an operation that was not detected within its timeout. It adds no state,
 * and no constructor attaches an ErrorInfo, so getErrorInfo returns null.
 */
package com.sap.xsa.core.instancemanager.client;

public class ImClientTimeoutException extends ImClientException {

	private static final long serialVersionUID = -5465126539577449739L;

	public ImClientTimeoutException(String message) {
		super(message);
	}

	public ImClientTimeoutException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message The detail message
	 * @param cause   The inner exception cause
	 */
	public ImClientTimeoutException(String message, Throwable cause) {
		super(message, cause);
	}
}
