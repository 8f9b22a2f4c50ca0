/*
 * Checked exception for client failures and the base of ImClientOperationException,
 * ImClientTimeoutException and ImRateLimitException, so one catch covers all of them.
 */
package com.sap.xsa.core.instancemanager.client;

/**
 * A class to pass exceptions from the {@link InstanceManagerClient}.
 * The ErrorInfo class which is included in an ImClientException instance, holds parsed information
 * from an erroneous Instance Manager response.
 */
public class ImClientException extends Exception {

	private static final long serialVersionUID = -5465126539577449739L;
	/**
	 * Set only by the (String, ErrorInfo) constructor and null for every other one, so callers of
	 * getErrorInfo must handle null.
	 */
	private ErrorInfo errorInfo;

	public ImClientException(String message) {
		super(message);
	}

	public ImClientException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message The detail message
	 * @param cause   The inner exception cause
	 */
	public ImClientException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public ImClientException(String message, ErrorInfo errorInfo){
		super(message);
		this.errorInfo = errorInfo;
	}
	
	/**
	 * This method gets the errorInfo value
	 * from an Instance Manager exception.
	 * @return The ErrorInfo object belonging to the Exception.
	 */
	public ErrorInfo getErrorInfo() {
		return errorInfo;
	}

}
