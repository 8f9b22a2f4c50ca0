/*
 * Read-only holder for an error code and its description text, with no setters.
 */
package com.sap.xsa.core.instancemanager.client.impl.servicemanager.dtos;

public class SMError {
	private String error;
	private String description;

	public String getError() {
		return this.error;
	}

	public String getDescription() {
		return this.description;
	}
}
