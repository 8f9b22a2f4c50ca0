/*
 * Wraps one HttpResponse together with the digest of the Authorization header that produced it,
 * offering status checks and JSON decoding of the body. Status checks return this so they chain
 * before a read, and on a mismatch throw RestResponseException carrying the whole response. Every
 * typed read goes through getJsonResponse, which parses the entity stream with Gson and hands the
 * tree to Json for conversion.
 */
package com.sap.xsa.core.instancemanager.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class RestResponse {
    private final HttpResponse response;
    private final String usedAuthorizationSHA256Sum;

    public RestResponse(HttpResponse response, String usedAuthorizationSHA256Sum) {
        this.response = response;
        this.usedAuthorizationSHA256Sum = usedAuthorizationSHA256Sum;
    }

    public HttpResponse getHttpResponse() {
        return response;
    }

    public RestResponse expectedResponseCode(int code) throws RestResponseException {
        int actualCode = response.getStatusLine().getStatusCode();
        if (actualCode != code) {
            throw new RestResponseException(this);
        }
        return this;
    }

    /**
     * An empty codes array matches nothing, so the call always throws.
     */
    public RestResponse expectedResponseCodes(int... codes) throws RestResponseException {
        int actualCode = response.getStatusLine().getStatusCode();
        for (int expected : codes) {
            if (expected == actualCode) {
                return this;
            }
        }
        throw new RestResponseException(this);
    }

    public <T> T getResultAs(Class<T> type) throws IOException {
        return new Json(getJsonResponse()).getAs(type);
    }

    public <T> T getResultAs(Type type) throws IOException {
        return new Json(getJsonResponse()).getAs(type);
    }

    public <T> Pair<Integer, T> getResponseCodeAndResultAs(Class<T> type) throws IOException {
        T resp = new Json(getJsonResponse()).getAs(type);
        return new Pair<Integer, T>(response.getStatusLine().getStatusCode(), resp);
    }

    public <T> ResponseWithCode<T> getAsResponseWithCode(Class<T> type) throws IOException {
        T resp = new Json(getJsonResponse()).getAs(type);
        int respCode = response.getStatusLine().getStatusCode();
        return new ResponseWithCode<T>(resp, respCode);
    }

    public int getResponseCode() throws IOException {
        return response.getStatusLine().getStatusCode();
    }

    public String getUsedAuthorizationSHA256Sum() {
        return usedAuthorizationSHA256Sum;
    }

    /**
     * Reads the entity stream as UTF-8; a missing entity, a JSON null literal or an empty body,
     * which Gson parses as JsonNull, all give null. The cast to T is unchecked, so a JSON array
     * where the caller expects JsonObject fails with ClassCastException at the caller. A streamed
     * body can be read once, and not after the same RestClient has started another request.
     */
    public <T extends JsonElement> T getJsonResponse() throws IOException {
        T result;
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            InputStream inputStream = entity.getContent();
            result = (T) new JsonParser().parse(new InputStreamReader(inputStream, "UTF-8"));
        } else {
            result = null;
        }
        if (result instanceof JsonNull) {
            return null;
        }
        return result;
    }

}
