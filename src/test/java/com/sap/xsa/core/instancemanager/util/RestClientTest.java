/*
 * Checks that RestClient follows Link headers page by page and joins every page's items into one
 * JSON result with num_items.
 */
package com.sap.xsa.core.instancemanager.util;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

/**
 * RestClient against a plain JDK server on localhost: paging by Link headers.
 */
public class RestClientTest {

	@Test(timeout = 20000)
	public void followsTheNextLinkOfEveryPage() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The query must be exactly page=N, so a request that adds other parameters fails
			// here.
			int page = Integer.parseInt(exchange.getRequestURI().getQuery().replace("page=", ""));
			if (page < 30) {
				// Every page but the 30th also names a first page, so the client must choose
				// rel="next"; following first would loop until the timeout.
				exchange.getResponseHeaders().add("Link", "</items?page=1>; rel=\"first\", </items?page=" + (page + 1) + ">; rel=\"next\"");
			}
			byte[] body = ("{\"items\": [" + page + "]}").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			RestClient client = RestClient.createRestClient("http://localhost:" + server.getAddress().getPort(), false, -1, -1);
			Json items = new Json(client.doGET("/items").withQueryParameter("page", "1").getResponse().getJsonResponse());
			// 30 pages of one item each, joined in page order.
			assertEquals("30", items.getString("num_items"));
			assertEquals("1", items.getString("items[0]"));
			assertEquals("30", items.getString("items[29]"));
		} finally {
			server.stop(0);
		}
	}
}
