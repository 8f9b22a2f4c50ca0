/*
 * STAND-IN for the sign-in library that ServiceManagerRestClientWrapper uses for the certificate
 * token flow; that library is not fetched here. Only what the wrapper calls, over plain HTTP.
 */
package com.sap.cloud.security.config;

public enum Service {
	XSUAA
}
