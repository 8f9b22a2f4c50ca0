/*
 * STAND-IN for the sign-in library that ServiceManagerRestClientWrapper uses for the certificate
 * token flow; that library is not fetched here. Only what the wrapper calls, over plain HTTP.
 */
package com.sap.cloud.security.config;

/**
 * The client; its certificate and key are not kept, as the stand-in sends none over plain HTTP.
 */
public class ClientIdentity {
	private final String id;

	public ClientIdentity(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
