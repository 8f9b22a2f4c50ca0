package com.sap.xsa.core.instancemanager.util;

/**
 * Unchecked exception for JSON text that cannot be parsed or converted.
 */
public class JsonException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public JsonException(String message, Throwable cause) {
		super(message, cause);
	}
}
