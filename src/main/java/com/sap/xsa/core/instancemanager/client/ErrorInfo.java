/*
 * Immutable record of one failed broker response: HTTP status code, error field and description,
 * fixed at construction and exposed only through getters. ImClientException and
 * ImRateLimitException carry it so callers can inspect the failure details.
 */
package com.sap.xsa.core.instancemanager.client;

/**
 * A class hold error details received from the Broker.
 */
public class ErrorInfo {
	/**The HTTP Status Code delivered by the Broker */
	private final int responseStatusCode;
	/**The Error field delivered by the Broker */
	private final String responseError;
	/**The Description field delivered by the Broker */
	private final String responseDescription;
	
	/**
	 * Placeholder text callers can use when a broker field is absent; the constructor itself
	 * stores whatever it is given, null included, and never substitutes this value.
	 */
	public static final String UNKNOWN = "<unknown>";

	public ErrorInfo(int responseStatusCode, String responseError, String responseDescription) {
		this.responseStatusCode = responseStatusCode;
		this.responseError = responseError;
		this.responseDescription = responseDescription;
	}

	/**
	 * A method to get the HTTP Status Code received from the Instance Manager API.
	 * 
	 * @return An interger representing the HTTP status code.
	 */
	public int getResponseStatusCode() {
		return responseStatusCode;
	}
	/**
	 * A methhod to get the error field received from the Instance Manager API.
	 * 
	 * @return An error message as String object.
	 */
	public String getResponseError() {
		return responseError;
	}
	/**
	 * A method to get the error description received from the Instance Manager API.
	 * 
	 * @return An error description as String object.
	 */
	public String getResponseDescription() {
		return responseDescription;
	}

}
