/*
 * STAND-IN server base for the Instance Manager and Service Manager stand-ins: an HTTP server of
 * the JDK on localhost that answers JSON, one request at a time.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

abstract class StandInServer {
	private final HttpServer server;
	/** For work that finishes later, e.g. a provisioning that takes time. */
	protected final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		return thread;
	});
	private long lastMillis;

	protected StandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		scheduler.shutdownNow();
	}

	/**
	 * Answers one request: the JSON it returns with request.status, or a Failure as error JSON.
	 */
	protected abstract JsonElement serve(Request request) throws Exception;

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Request request = new Request(exchange);
		JsonElement body;
		try {
			body = serve(request);
		} catch (Failure failure) {
			request.status = failure.status;
			body = error(failure.error, failure.getMessage());
		} catch (Exception e) {
			request.status = 500;
			body = error("InternalServerError", String.valueOf(e));
		}
		byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(request.status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static JsonObject error(String error, String description) {
		JsonObject json = new JsonObject();
		json.addProperty("error", error);
		json.addProperty("description", description);
		return json;
	}

	/**
	 * @return now in milliseconds, later than every time given before
	 */
	protected synchronized long nowMillis() {
		lastMillis = Math.max(System.currentTimeMillis(), lastMillis + 1);
		return lastMillis;
	}

	/** An error answer: HTTP status, error and description. */
	static class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;
		final String error;

		Failure(int status, String error, String description) {
			super(description);
			this.status = status;
			this.error = error;
		}
	}

	/** One request: method, path segments, decoded query parameters and body. */
	static class Request {
		final HttpExchange exchange;
		final String method;
		final List<String> path = new ArrayList<>();
		final Map<String, String> query = new HashMap<>();
		final String body;
		int status = 200;

		Request(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			this.method = exchange.getRequestMethod();
			for (String segment : exchange.getRequestURI().getPath().split("/")) {
				if (!segment.isEmpty()) {
					path.add(segment);
				}
			}
			query.putAll(form(exchange.getRequestURI().getRawQuery()));
			body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		}

		/**
		 * @return the body as JSON object, empty when there is no body
		 */
		JsonObject json() throws Failure {
			try {
				JsonElement json = body.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(body);
				return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
			} catch (RuntimeException e) {
				throw new Failure(400, "BadRequest", "body is no JSON: " + e.getMessage());
			}
		}

		/**
		 * @return the user and password of a Basic authorization, or null
		 */
		String[] basicCredentials() {
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			if (authorization == null || !authorization.startsWith("Basic ")) {
				return null;
			}
			String decoded = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
			return Arrays.copyOf(decoded.split(":", 2), 2);
		}

		static Map<String, String> form(String raw) {
			Map<String, String> values = new HashMap<>();
			if (raw != null && !raw.isEmpty()) {
				for (String pair : raw.split("&")) {
					String[] keyValue = pair.split("=", 2);
					values.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
							keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
				}
			}
			return values;
		}
	}
}
