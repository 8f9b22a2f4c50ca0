/*
 * STAND-IN for the sign-in library that ServiceManagerRestClientWrapper uses for the certificate
 * token flow; that library is not fetched here. Only what the wrapper calls, over plain HTTP.
 */
package com.sap.cloud.security.xsuaa.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sap.cloud.security.config.ClientIdentity;

import java.io.IOException;
import java.net.URI;
import java.time.Instant;
import java.util.Arrays;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class DefaultOAuth2TokenService {
	private final CloseableHttpClient httpClient;

	public DefaultOAuth2TokenService(CloseableHttpClient httpClient) {
		this.httpClient = httpClient;
	}

	/**
	 * Posts a client-credentials grant for the client id to the token endpoint.
	 *
	 * @throws IOException when the endpoint cannot be reached or answers other than 200
	 */
	public OAuth2TokenResponse retrieveAccessTokenViaClientCredentialsGrant(URI tokenEndpoint, ClientIdentity clientIdentity)
			throws IOException {
		HttpPost post = new HttpPost(tokenEndpoint);
		post.setEntity(new UrlEncodedFormEntity(Arrays.asList(
				new BasicNameValuePair("grant_type", "client_credentials"),
				new BasicNameValuePair("client_id", clientIdentity.getId()))));
		try (CloseableHttpResponse response = httpClient.execute(post)) {
			String body = EntityUtils.toString(response.getEntity());
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new IOException("Token request failed with " + response.getStatusLine() + ": " + body);
			}
			JsonObject json = JsonParser.parseString(body).getAsJsonObject();
			return new OAuth2TokenResponse(json.get("access_token").getAsString(), json.get("token_type").getAsString(),
					Instant.now().plusSeconds(json.get("expires_in").getAsLong()));
		}
	}
}
