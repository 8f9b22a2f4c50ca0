/*
 * STAND-IN for the sign-in library that ServiceManagerRestClientWrapper uses for the certificate
 * token flow; that library is not fetched here. Only what the wrapper calls, over plain HTTP.
 */
package com.sap.cloud.security.xsuaa.tokenflows;

import com.sap.cloud.security.config.ClientIdentity;
import com.sap.cloud.security.xsuaa.client.DefaultOAuth2TokenService;
import com.sap.cloud.security.xsuaa.client.XsuaaDefaultEndpoints;

public class XsuaaTokenFlows {
	private final DefaultOAuth2TokenService tokenService;
	private final XsuaaDefaultEndpoints endpoints;
	private final ClientIdentity clientIdentity;

	public XsuaaTokenFlows(DefaultOAuth2TokenService tokenService, XsuaaDefaultEndpoints endpoints,
			ClientIdentity clientIdentity) {
		this.tokenService = tokenService;
		this.endpoints = endpoints;
		this.clientIdentity = clientIdentity;
	}

	public ClientCredentialsTokenFlow clientCredentialsTokenFlow() {
		return new ClientCredentialsTokenFlow(tokenService, endpoints, clientIdentity);
	}
}
