/*
 * STAND-IN for the sign-in library that ServiceManagerRestClientWrapper uses for the certificate
 * token flow; that library is not fetched here. Only what the wrapper calls, over plain HTTP.
 */
package com.sap.cloud.security.config;

public class OAuth2ServiceConfigurationBuilder {
	private String clientId;
	private String certificate;
	private String privateKey;
	private String url;
	private String certUrl;

	public static OAuth2ServiceConfigurationBuilder forService(Service service) {
		return new OAuth2ServiceConfigurationBuilder();
	}

	public OAuth2ServiceConfigurationBuilder withClientId(String clientId) {
		this.clientId = clientId;
		return this;
	}

	public OAuth2ServiceConfigurationBuilder withCertificate(String certificate) {
		this.certificate = certificate;
		return this;
	}

	public OAuth2ServiceConfigurationBuilder withPrivateKey(String privateKey) {
		this.privateKey = privateKey;
		return this;
	}

	public OAuth2ServiceConfigurationBuilder withUrl(String url) {
		this.url = url;
		return this;
	}

	public OAuth2ServiceConfigurationBuilder withCertUrl(String certUrl) {
		this.certUrl = certUrl;
		return this;
	}

	public OAuth2ServiceConfiguration build() {
		return new OAuth2ServiceConfiguration(new ClientIdentity(clientId, certificate, privateKey), url, certUrl);
	}
}
