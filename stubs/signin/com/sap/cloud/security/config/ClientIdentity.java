/*
 * STAND-IN for the sign-in library that ServiceManagerRestClientWrapper uses for the certificate
 * token flow; that library is not fetched here. Only what the wrapper calls, over plain HTTP.
 */
package com.sap.cloud.security.config;

/**
 * The client id with its certificate and private key.
 */
public class ClientIdentity {
	private final String id;
	private final String certificate;
	private final String key;

	public ClientIdentity(String id, String certificate, String key) {
		this.id = id;
		this.certificate = certificate;
		this.key = key;
	}

	public String getId() {
		return id;
	}

	public String getCertificate() {
		return certificate;
	}

	public String getKey() {
		return key;
	}
}
