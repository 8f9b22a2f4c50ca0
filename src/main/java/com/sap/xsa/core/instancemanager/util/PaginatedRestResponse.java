/*
 * Merges several paged HTTP responses into one JSON result: the constructor gives the first
 * response to the parent and keeps the full list, and getJsonResponse reads each body, collects
 * every element of its "items" array in response order, and returns them with their count.
 */
package com.sap.xsa.core.instancemanager.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class PaginatedRestResponse extends RestResponse {
	List<HttpResponse> responses;

	/**
	 * The list must hold at least one response, since get(0) throws on an empty list.
	 */
	PaginatedRestResponse(List<HttpResponse> responses, String usedAuthorizationSHA256Sum) {
		super(responses.get(0), usedAuthorizationSHA256Sum);
		this.responses = responses;
	}

	@Override
	public <T extends JsonElement> T getJsonResponse() throws IOException {
		JsonArray result = new JsonArray();
		int num_items = 0;
		JsonElement parsedResponse = null;
		HttpEntity entity = null;
		// Pages without an entity, with a non-object body or without an "items" array add nothing;
		// pages of 3 and 2 items give num_items 5.
		for (HttpResponse response : responses) {
			entity = response.getEntity();
			if (entity != null) {
				InputStream inputStream = entity.getContent();
				try {
					parsedResponse = new JsonParser().parse(new InputStreamReader(inputStream, "UTF-8"));
				} catch (Exception e) {
					// A parse failure closes that stream and surfaces as an IOException wrapping
					// the cause.
					inputStream.close();
					throw new IOException(e);
				}
				if (parsedResponse instanceof JsonObject) {
					JsonObject objectResponse = (JsonObject) parsedResponse;
					JsonElement items = objectResponse.get("items");
					if (items instanceof JsonArray) {
						JsonArray arrayResponse = (JsonArray) items;
						for (JsonElement element : arrayResponse) {
							result.add(element);
							num_items++;
						}
					}
				}
			}
		}
		JsonObject items = new JsonObject();
		items.add("items", result);
		items.add("num_items", new JsonPrimitive(num_items));
		// Unchecked cast: callers must expect a JsonObject.
		return (T) items;
	}
}
