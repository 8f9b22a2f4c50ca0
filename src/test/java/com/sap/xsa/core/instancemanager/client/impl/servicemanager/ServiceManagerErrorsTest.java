/*
 * Drives ServiceManagerClientImpl against two local servers to check that failures surface as
 * exceptions. ServiceManagerStandIn with H2 Databases covers a name conflict and a failed
 * asynchronous creation. A bare JDK HttpServer grants a token but rate-limits every other call.
 * Each test stops its servers in a finally block, so a failing assertion still frees them.
 */
package com.sap.xsa.core.instancemanager.client.impl.servicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sap.xsa.core.instancemanager.client.ImClientException;
import com.sap.xsa.core.instancemanager.client.ImClientOperationException;
import com.sap.xsa.core.instancemanager.client.ImRateLimitException;
import com.sap.xsa.core.instancemanager.client.OperationStatus;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.Properties;

import org.junit.Test;

import standin.Databases;
import standin.ServiceManagerStandIn;

/**
 * How the Service Manager client answers HTTP errors and failed operations.
 */
public class ServiceManagerErrorsTest {

	@Test
	public void httpErrorsAndFailedOperationsEndInExceptions() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("sm.port", "0");
		settings.setProperty("sm.quota", "1");
		Databases databases = new Databases(0);
		ServiceManagerStandIn serviceManager = new ServiceManagerStandIn(settings, databases);
		try {
			String url = "http://localhost:" + serviceManager.getPort();
			ServiceManagerClientImpl client = new ServiceManagerClientImpl("container-1", url, url, "sm-client", "sm-secret");
			client.createManagedInstance("error-1");

			ImClientException conflict = assertThrows(ImClientException.class, () -> client.createManagedInstance("error-1"));
			assertEquals(409, conflict.getErrorInfo().getResponseStatusCode());
			assertEquals("\"Conflict\"", conflict.getErrorInfo().getResponseError());

			ImClientOperationException failed = assertThrows(ImClientOperationException.class, () -> client.createManagedInstance("error-2"));
			assertEquals("quota of 1 service instances exceeded", failed.getOperationFailureMessage());
			assertEquals(OperationStatus.CREATION_FAILED, client.getManagedInstance("error-2", true).getStatus());
		} finally {
			serviceManager.stop();
			databases.stop();
		}
	}

	@Test
	public void rateLimitCarriesTheRetryAfterTime() throws Exception {
		HttpServer limited = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		limited.createContext("/", exchange -> {
			// Only the token path succeeds, so authentication passes and the first API call meets
			// the 429.
			boolean token = exchange.getRequestURI().getPath().equals("/oauth/token");
			byte[] body = (token ? "{\"access_token\": \"t\", \"token_type\": \"bearer\", \"expires_in\": 3600}"
					: "{\"error\": \"TooManyRequests\", \"description\": \"slow down\"}").getBytes();
			exchange.getResponseHeaders().set("Retry-After", "2026-12-18 13:14:15");
			exchange.sendResponseHeaders(token ? 200 : 429, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		limited.start();
		try {
			String url = "http://localhost:" + limited.getAddress().getPort();
			ServiceManagerClientImpl client = new ServiceManagerClientImpl("container-1", url, url, "sm-client", "sm-secret", "hana", "hdi-shared");
			ImRateLimitException rateLimit = assertThrows(ImRateLimitException.class, () -> client.getManagedInstances());
			assertEquals(429, rateLimit.getErrorInfo().getResponseStatusCode());
			// 14 is the minute of the header's time, which shows the header text was parsed into a
			// Calendar rather than ignored.
			assertEquals(14, rateLimit.getRetryAfter().get(Calendar.MINUTE));
			assertTrue(rateLimit.getMessage().contains("please retry after 2026-12-18 13:14:15"));
		} finally {
			limited.stop(0);
		}
	}
}
