/*
 * Wraps an Apache HttpClient with a pooled connection manager and a fluent request builder:
 * callers get a typed wrapper from doGET, doPUT and the other do methods, add query parameters,
 * headers and a body, then call getResponse or execute. Each wrapper builds the full URL from the
 * client's base URL, creates a fresh HttpRequestBase, copies its headers in order and follows
 * rel="next" Link headers, collecting one HttpResponse per page. The client keeps the responses of
 * the latest call in lastResponses, and the next top-level call consumes their bodies, so a
 * returned RestResponse must be read before the same client sends another request. One page yields
 * a RestResponse, several a PaginatedRestResponse.
 */
package com.sap.xsa.core.instancemanager.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.UnsupportedCharsetException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

public class RestClient {
    private final HttpClient client;
    /**
     * Prefix joined to every wrapper's url by plain concatenation, with no separator added.
     */
    private final String baseUrl;
    /**
     * Holds every page of the most recent getResponse call; it is created on the first request and
     * emptied, after its bodies are consumed, at the start of the next top-level request.
     */
    private List<HttpResponse> lastResponses;

    /**
     * Same as the overload below with no SSLContext, so unless noSSLHostnameVerification is set no
     * socket factory is built and null is passed on.
     */
    public static RestClient createRestClient(String baseUrl, boolean noSSLHostnameVerification, int connectionTimeout, int socketTimeout)
            throws IOException {
        return createRestClient(baseUrl, noSSLHostnameVerification, null, connectionTimeout, socketTimeout);
    }

    /**
     * The hostname-skipping branch wins over sslContext, which is then ignored; with neither,
     * sslSF stays null, and any failure while building the context comes out as IOException.
     */
    public static RestClient createRestClient(String baseUrl, boolean noSSLHostnameVerification, SSLContext sslContext, int connectionTimeout, int socketTimeout)
            throws IOException {
        SSLConnectionSocketFactory sslSF = null;
        if (noSSLHostnameVerification) {
            // The context built here keeps the JVM's default trust store, because
            // loadTrustMaterial receives a null KeyStore.
            SSLContextBuilder builder = new SSLContextBuilder();
            try {
                builder.loadTrustMaterial(null, new TrustStrategy() {
                    public boolean isTrusted(X509Certificate[] chain, String authType) {
                        // the default trust managers check every chain: only the hostname check is skipped
                        return false;
                    }
                });
                // NoopHostnameVerifier accepts any host name, so a certificate issued for another
                // host passes as long as its chain is trusted.
                sslSF = new SSLConnectionSocketFactory(builder.build(), new NoopHostnameVerifier());
            } catch (Exception e) {
                throw new IOException(e);
            }
        } else if (null != sslContext) {
            // Reads the JVM-wide default verifier installed on HttpsURLConnection.
            HostnameVerifier customHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

            // The default verifier is reused only when its class name has this package prefix;
            // otherwise the factory falls back to its own built-in hostname verification.
            if (customHostnameVerifier.getClass().getName().startsWith("com.sap")) {
                sslSF = new SSLConnectionSocketFactory(sslContext, customHostnameVerifier);
            } else {
                sslSF = new SSLConnectionSocketFactory(sslContext);
            }
        }

        return new RestClient(baseUrl, sslSF, connectionTimeout, socketTimeout);
    }

    /**
     * A connectionTimeout of 30 becomes 30000 ms, while 0 and negative values reach RequestConfig
     * unchanged.
     */
    public RestClient(String baseUrl, SSLConnectionSocketFactory sslSF, int connectionTimeout, int socketTimeout) {
        /**
         * We read values greater 0 in seconds and make sure they are in milliseconds. We do accept values less 0 to ensure infinity.
         */

        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(connectionTimeout > 0 ? connectionTimeout * 1000 : connectionTimeout)
                .setSocketTimeout(socketTimeout > 0 ? socketTimeout * 1000 : socketTimeout).build();

        // The pool allows up to 20 concurrent connections to one route.
        PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
        connManager.setDefaultMaxPerRoute(20);

        client = HttpClients.custom().setSSLSocketFactory(sslSF).setDefaultRequestConfig(requestConfig)
                .setConnectionManager(connManager).build();

        this.baseUrl = baseUrl;
    }

    public RequestWrapper doGET(String url) {
        return new GetRequestWrapper(url);
    }

    public RequestWrapper doDELETE(String url) {
        return new DeleteRequestWrapper(url);
    }

    public EntityRequestWrapper doPUT(String url) {
        return new PutRequestWrapper(url);
    }

    public EntityRequestWrapper doPATCH(String url) {
        return new PatchRequestWrapper(url);
    }

    public EntityRequestWrapper doPOST(String url) {
        return new PostRequestWrapper(url);
    }

    /**
     * Starts a top-level call: consuming each entity from the previous call returns those
     * connections to the pool, and clearing the list leaves only this call's pages, so a
     * RestResponse from an earlier call can no longer be read.
     */
    private HttpResponse executeRequest(HttpRequestBase request) throws IOException {
        if (null == lastResponses) {
            lastResponses = new ArrayList<HttpResponse>();
        } else {
            for (HttpResponse lastResponse : lastResponses) {
                HttpEntity entity = lastResponse.getEntity();
                EntityUtils.consume(entity);
            }
            lastResponses.clear();
        }
        HttpResponse response = client.execute(request);
        lastResponses.add(response);
        return response;
    }

    /**
     * Used for the second and later pages; it appends without consuming anything, so all pages of
     * one call stay readable together.
     */
    private HttpResponse executeAdditionalRequest(HttpRequestBase request) throws IOException {
        HttpResponse response = client.execute(request);
        if (null == lastResponses) {
            lastResponses = new ArrayList<HttpResponse>();
        }
        lastResponses.add(response);
        return response;
    }

    /**
     * Fluent builder shared by all HTTP methods, where subclasses only supply createRequest;
     * parameters and headers accumulate in call order and each getResponse builds a fresh request
     * from them, so one wrapper can be sent again.
     */
    public abstract class RequestWrapper {
        private final String url;
        private final List<String> queryParams = new ArrayList<>();
        private final List<Header> headers = new ArrayList<>();

        public RequestWrapper(String url) {
            this.url = url;
            // Every request starts with Accept: application/json; a later accept or
            // withHeader("Accept", ...) replaces it, because getResponse applies headers with
            // setHeader and the last value of a name wins.
            accept("application/json");
        }

        /**
         * A null value drops the parameter entirely; key and value are form-encoded, so ("q", "a
         * b&c") gives q=a+b%26c.
         */
        public RequestWrapper withQueryParameter(String key, String value) {
            if (value != null) {
                queryParams.add(encode(key) + "=" + encode(value));
            }
            return this;
        }

        public RequestWrapper accept(String value) {
            headers.add(new BasicHeader("Accept", value));
            return this;
        }

        public RequestWrapper withHeader(String key, String value) {
            headers.add(new BasicHeader(key, value));
            return this;
        }

        /**
         * Joins user and password with a colon, so "u" and "p" become "u:p", then UTF-8 encodes it
         * and passes the bytes to Base64Util for the Basic header.
         */
        public RequestWrapper withBasicAuthorization(String user, String password) {
            String credentials = user + ':' + password;
            byte[] bytes = null;
            try {
                bytes = credentials.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException("Java VM that does not support UTF-8", e);
            }
            return withHeader("Authorization", "Basic " + Base64Util.encode(bytes));
        }

        public RequestWrapper withBearerToken(String token) {
            return withHeader("Authorization", "Bearer " + token);
        }
        /**
         * Fetches one page and, if its Link headers name a next page, recurses with the same
         * request pointed at that URI, appending every page to responses. The first page goes
         * through executeRequest, which releases the previous call's responses, and later pages
         * use executeAdditionalRequest so earlier pages survive. Recursion depth equals the page
         * count, and it stops only at a page without a usable rel="next" link.
         */
        private List<HttpResponse> getPaginatedResponses(HttpRequestBase request, List<HttpResponse> responses) throws IOException {
            
            if (null == responses) {
                responses = new ArrayList<HttpResponse>();
            }
            HttpResponse response;
           if (responses.isEmpty()) {
            	response =  executeRequest(request);
            } else {
            	response = executeAdditionalRequest(request);
            }
            responses.add(response);
            if (response.containsHeader("Link")) {
                String nextPage = "";
                // Only the first Link header containing rel="next" is used; the break ends the
                // scan.
                for (Header linkHeader : response.getHeaders("Link")) {
                    String headerValue = linkHeader.getValue();
                    if (!headerValue.contains("rel=\"next\"")) {
                        continue;
                    }
                    try {
                        // Takes the text before rel="next", then the part between its last '<' and
                        // last '>', so </p1>; rel="prev", </p3>; rel="next" yields /p3. A missing
                        // '>', or a '>' before the '<', throws IndexOutOfBoundsException, reported
                        // as IOException.
                        String nextLink = headerValue.substring(0, headerValue.indexOf("rel=\"next\""));
                        nextPage = nextLink.substring(nextLink.lastIndexOf("<") + 1, nextLink.lastIndexOf(">"));
                    } catch (IndexOutOfBoundsException e) {
                        throw new IOException(String.format("Received invalid next page Link header with value: '%s'", headerValue), e);
                    }
                    break;
                }
                // Empty when no header had rel="next" or when the brackets were empty, as in <>;
                // rel="next"; either way paging stops here.
                if (!nextPage.isEmpty()) {
                    // read this page now, so that its connection is free for the next one
                    if (response.getEntity() != null) {
                        response.setEntity(new BufferedHttpEntity(response.getEntity()));
                    }
                    // Resolving against the current URI lets a relative link such as /p3 keep the
                    // scheme and host; headers already set on the request carry over to every
                    // page.
                    request.setURI(request.getURI().resolve(nextPage));
                    getPaginatedResponses(request, responses);
                }
                return responses;
            }
            return responses;
        }

        /**
         * Applies the collected headers in order and records only the SHA-256 hex digest of the
         * Authorization value that ends up on the request, or "<null>" if none was set.
         */
        public RestResponse getResponse() throws IOException {
            HttpRequestBase request = createRequest();
            String usedAuthorizationSHA256Sum = "<null>";
            for (Header header : headers) {
                request.setHeader(header);
                if (header.getName().equalsIgnoreCase("Authorization")) {
                    usedAuthorizationSHA256Sum = DigestUtils.sha256Hex(header.getValue());
                }
            }

            List<HttpResponse> responses = getPaginatedResponses(request, null);
            // A single page comes back as a plain RestResponse; two or more go to
            // PaginatedRestResponse with the same digest.
            if (responses.size() == 1) {
                return new RestResponse(responses.get(0), usedAuthorizationSHA256Sum);
            }
            return new PaginatedRestResponse(responses, usedAuthorizationSHA256Sum);
        }

        public RestResponse execute() throws IOException {
            return getResponse();
        }

        private String encode(String key) {
            try {
                return URLEncoder.encode(key, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException("JDK that doesn't support UTF-8?", e);
            }
        }

        protected abstract HttpRequestBase createRequest();

        protected String resolveFullURL() {
            StringBuilder sb = new StringBuilder();
            sb.append(baseUrl);
            sb.append(url);
            for (int i = 0; i < queryParams.size(); i++) {
                sb.append(i == 0 ? '?' : '&');
                sb.append(queryParams.get(i));
            }
            return sb.toString();
        }
    }

    public class GetRequestWrapper extends RequestWrapper {
        private GetRequestWrapper(String url) {
            super(url);
        }

        @Override
        protected HttpRequestBase createRequest() {
            return new HttpGet(resolveFullURL());
        }
    }

    private class DeleteRequestWrapper extends RequestWrapper {
        private DeleteRequestWrapper(String url) {
            super(url);
        }

        @Override
        protected HttpRequestBase createRequest() {
            return new HttpDelete(resolveFullURL());
        }
    }

    /**
     * Adds an optional body to the shared builder; the entity set last is the one sent.
     */
    public abstract class EntityRequestWrapper extends RequestWrapper {
        protected HttpEntity entity;

        private EntityRequestWrapper(String url) {
            super(url);
        }

        /**
         * Wraps the string as a JSON entity with a UTF-8 charset, which also supplies the
         * request's Content-Type.
         */
        public EntityRequestWrapper withJsonEntityFromString(String json) {
            try {
                StringEntity stringEntity = new StringEntity(json, ContentType.APPLICATION_JSON);
                return withEntity(stringEntity);
            } catch (UnsupportedCharsetException e) {
                throw new IllegalStateException("JVM without UTF-8 support", e);
            }
        }

        /**
         * Serialises obj through Json.fromObject, then sends it the same way as
         * withJsonEntityFromString.
         */
        public <T> EntityRequestWrapper withJsonEntity(T obj) {
            return withJsonEntityFromString(Json.fromObject(obj).toString());
        }

        public EntityRequestWrapper withEntity(HttpEntity entity) {
            this.entity = entity;
            return this;
        }
    }

    private class PostRequestWrapper extends EntityRequestWrapper {
        private PostRequestWrapper(String url) {
            super(url);
        }

        @Override
        protected HttpRequestBase createRequest() {
            HttpPost httpPost = new HttpPost(resolveFullURL());
            // With no entity set, the POST goes out without a body.
            httpPost.setEntity(entity);
            return httpPost;
        }
    }

    public class PutRequestWrapper extends EntityRequestWrapper {
        private PutRequestWrapper(String url) {
            super(url);
        }

        @Override
        protected HttpRequestBase createRequest() {
            HttpPut httpPut = new HttpPut(resolveFullURL());
            if (entity != null) {
                httpPut.setEntity(entity);
            }
            return httpPut;
        }
    }

    private class PatchRequestWrapper extends EntityRequestWrapper {
        private PatchRequestWrapper(String url) {
            super(url);
        }

        @Override
        protected HttpRequestBase createRequest() {
            HttpPatch httpPatch = new HttpPatch(resolveFullURL());
            if (entity != null) {
                httpPatch.setEntity(entity);
            }
            return httpPatch;
        }
    }

    /**
     * Inherits HttpPut's body handling and changes only the method name on the request line to
     * PATCH.
     */
    private static class HttpPatch extends HttpPut {
        public HttpPatch(String uri) {
            super(uri);
        }

        public String getMethod() {
            return "PATCH";
        }
    }
}
