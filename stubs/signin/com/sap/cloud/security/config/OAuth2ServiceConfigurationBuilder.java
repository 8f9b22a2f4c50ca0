/*
 * STAND-IN for the sign-in library that ServiceManagerRestClientWrapper uses for the certificate
 * token flow; that library is not fetched here. Only what the wrapper calls, over plain HTTP.
 */
package com.sap.cloud.security.config;

public class OAuth2ServiceConfigurationBuilder {
	private String clientId;
	private String certUrl;

	public static OAuth2ServiceConfigurationBuilder forService(Service service) {
		return new OAuth2ServiceConfigurationBuilder();
	}

	public OAuth2ServiceConfigurationBuilder withClientId(String clientId) {
		this.clientId = clientId;
		return this;
	}

	/** Not kept: the stand-in sends no certificate over plain HTTP. */
	public OAuth2ServiceConfigurationBuilder withCertificate(String certificate) {
		return this;
	}

	/** Not kept: the stand-in sends no certificate over plain HTTP. */
	public OAuth2ServiceConfigurationBuilder withPrivateKey(String privateKey) {
		return this;
	}

	/** Not kept: the token endpoint is at the certificate URL. */
	public OAuth2ServiceConfigurationBuilder withUrl(String url) {
		return this;
	}

	public OAuth2ServiceConfigurationBuilder withCertUrl(String certUrl) {
		this.certUrl = certUrl;
		return this;
	}

	public OAuth2ServiceConfiguration build() {
		return new OAuth2ServiceConfiguration(new ClientIdentity(clientId), certUrl);
	}
}
