/*
 * ImClientException for an operation the Instance Manager reported as failed, carrying a separate
 * failure text next to the exception message. Its constructors call only the message, cause and
 * message-plus-cause super constructors, so getErrorInfo always returns null for this type.
 */
package com.sap.xsa.core.instancemanager.client;

/**
 * A class to pass exceptions from the InstanceManagerClient.
 * The ErrorInfo class which is included in an ImClientException instance, holds parsed information
 * from an erroneous Instance Manager response.
 */
public class ImClientOperationException extends ImClientException {

	private static final long serialVersionUID = -5465126539577449739L;
	/**
	 * Null when the exception is built from a cause alone; otherwise it holds whatever text was
	 * passed, which may itself be null.
	 */
	private String operationFailureMessage = null;

	/**
	 * Create a new Operation Exception instance with the given error message.
	 * 
	 * @param message the error message from Instance Manager
	 * @param operationFailure the information about the failure
	 */
	public ImClientOperationException(String message, String operationFailure) {
		super(message);
		this.operationFailureMessage = operationFailure;
	}

	public ImClientOperationException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message The detail message
	 * @param operationFailure the information about the failure
	 * @param cause   The inner exception cause
	 */
	public ImClientOperationException(String message, String operationFailure, Throwable cause) {
		super(message, cause);
		this.operationFailureMessage = operationFailure;
	}

	/**
	 * Get the failure message from Instance Manager.
	 * 
	 * @return the failure message from Instance Manager.
	 */
	public String getOperationFailureMessage() {
		return operationFailureMessage;
	}
}
