/*
 * STAND-IN for the sign-in library that ServiceManagerRestClientWrapper uses for the certificate
 * token flow; that library is not fetched here. Only what the wrapper calls, over plain HTTP.
 */
package com.sap.cloud.security.config;

public class OAuth2ServiceConfiguration {
	private final ClientIdentity clientIdentity;
	private final String certUrl;

	OAuth2ServiceConfiguration(ClientIdentity clientIdentity, String certUrl) {
		this.clientIdentity = clientIdentity;
		this.certUrl = certUrl;
	}

	public ClientIdentity getClientIdentity() {
		return clientIdentity;
	}

	/**
	 * @return the URL of the token endpoint's host for certificate clients
	 */
	public String getCertUrl() {
		return certUrl;
	}
}
