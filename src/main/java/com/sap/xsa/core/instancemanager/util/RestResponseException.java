/*
 * Checked exception carrying the RestResponse whose status failed a check; it sets no message, and
 * its accessors read from that response.
 */
package com.sap.xsa.core.instancemanager.util;

public class RestResponseException extends Exception {
    private static final long serialVersionUID = -7143611801007006976L;
    private final RestResponse response;

    public RestResponseException(RestResponse response) {
        this.response = response;
    }

    public RestResponse getResponse() {
        return response;
    }

    public int getResponseCode() {
        return response.getHttpResponse().getStatusLine().getStatusCode();
    }

    public String getUsedAuthorizationSHA256Sum() {
        return response.getUsedAuthorizationSHA256Sum();
    }

}
