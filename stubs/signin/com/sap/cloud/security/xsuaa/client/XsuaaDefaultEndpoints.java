/*
 * STAND-IN for the sign-in library that ServiceManagerRestClientWrapper uses for the certificate
 * token flow; that library is not fetched here. Only what the wrapper calls, over plain HTTP.
 */
package com.sap.cloud.security.xsuaa.client;

import com.sap.cloud.security.config.OAuth2ServiceConfiguration;

import java.net.URI;

public class XsuaaDefaultEndpoints {
	private final URI tokenEndpoint;

	public XsuaaDefaultEndpoints(OAuth2ServiceConfiguration config) {
		this.tokenEndpoint = URI.create(config.getCertUrl().replaceAll("/+$", "") + "/oauth/token");
	}

	public URI getTokenEndpoint() {
		return tokenEndpoint;
	}
}
