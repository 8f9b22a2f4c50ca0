/*
 * STAND-IN for the sign-in library that ServiceManagerRestClientWrapper uses for the certificate
 * token flow; that library is not fetched here. Only what the wrapper calls, over plain HTTP.
 */
package com.sap.cloud.security.xsuaa.client;

import java.time.Instant;

public class OAuth2TokenResponse {
	private final String accessToken;
	private final String tokenType;
	private final Instant expiredAt;

	public OAuth2TokenResponse(String accessToken, String tokenType, Instant expiredAt) {
		this.accessToken = accessToken;
		this.tokenType = tokenType;
		this.expiredAt = expiredAt;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getTokenType() {
		return tokenType;
	}

	public Instant getExpiredAt() {
		return expiredAt;
	}
}
