/*
 * STAND-IN for the sign-in library that ServiceManagerRestClientWrapper uses for the certificate
 * token flow; that library is not fetched here. Only what the wrapper calls, over plain HTTP.
 */
package com.sap.cloud.security.client;

import com.sap.cloud.security.config.ClientIdentity;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class HttpClientFactory {

	/**
	 * @return a plain HTTP client; the stand-in sends no client certificate
	 */
	public static CloseableHttpClient create(ClientIdentity clientIdentity) {
		return HttpClients.createDefault();
	}
}
