/*
 * STAND-IN for the Service Manager REST server and its OAuth token endpoint, which can't be had
 * here. It keeps a catalog (offering "hana" in data center "" with plans "hdi-shared" and
 * "schema"), service instances, bindings and operations in memory. Every asynchronous operation
 * is done before its 202 answer, so its Location answers succeeded (or failed, with errors).
 * Binding credentials are for in-memory H2 databases (see Databases), one database an instance.
 * Settings (with defaults): sm.port (8092), sm.clientId (sm-client), sm.clientSecret (sm-secret),
 * sm.pageSize (50 items a page of a list), sm.quota (100 service instances; one more fails).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves a token endpoint whose tokens then authorize the v1 collections. These can be listed with
 * field and label queries and paging; only service instances and bindings can also be created and
 * deleted, and only instances patched. Each instance created within the quota gets its own
 * database name. Each binding on a ready instance gets a new user on that database, and that user
 * is dropped again when the binding is deleted; deleting an instance ends its whole database.
 */
public class ServiceManagerStandIn extends StandInServer {
	private static final Pattern QUERY_TERM = Pattern.compile("\\s*(\\w+) eq '([^']*)'\\s*");

	private final String clientId;
	private final String clientSecret;
	private final int pageSize;
	private final int quota;
	private final Databases databases;
	private final Set<String> tokens = new HashSet<>();
	/** Resources by collection name (service_offerings, ...) and id. */
	private final Map<String, Map<String, JsonObject>> resources = new HashMap<>();
	private final Map<String, JsonObject> operations = new HashMap<>();
	private final Map<String, String> databaseOfInstance = new HashMap<>();
	private Instant lastInstant = Instant.EPOCH;

	public ServiceManagerStandIn(Properties settings, Databases databases) throws Exception {
		super(Integer.parseInt(settings.getProperty("sm.port", "8092")));
		this.clientId = settings.getProperty("sm.clientId", "sm-client");
		this.clientSecret = settings.getProperty("sm.clientSecret", "sm-secret");
		this.pageSize = Integer.parseInt(settings.getProperty("sm.pageSize", "50"));
		this.quota = Integer.parseInt(settings.getProperty("sm.quota", "100"));
		this.databases = databases;
		for (String collection : new String[] { "service_offerings", "service_plans", "service_instances", "service_bindings" }) {
			resources.put(collection, new LinkedHashMap<>());
		}
		JsonObject offering = newResource("service_offerings", "catalog_name", "hana");
		offering.addProperty("data_center", "");
		offering.add("tags", new Gson().toJsonTree(new String[] { "hana", "database" }));
		for (String plan : new String[] { "hdi-shared", "schema" }) {
			newResource("service_plans", "catalog_name", plan).add("service_offering_id", offering.get("id"));
		}
	}

	private JsonObject newResource(String collection, String nameKey, String name) {
		JsonObject resource = new JsonObject();
		String id = UUID.randomUUID().toString();
		resource.addProperty("id", id);
		resource.addProperty(nameKey, name);
		String now = now();
		resource.addProperty("created_at", now);
		resource.addProperty("updated_at", now);
		resources.get(collection).put(id, resource);
		return resource;
	}

	/**
	 * @return now as ISO text, later than every time given before
	 */
	private String now() {
		Instant now = Instant.now().truncatedTo(ChronoUnit.MICROS);
		lastInstant = now.isAfter(lastInstant) ? now : lastInstant.plus(1, ChronoUnit.MICROS);
		return lastInstant.toString();
	}

	@Override
	protected JsonElement serve(Request request) throws Exception {
		if (request.path.equals(List.of("oauth", "token"))) {
			return token(request);
		}
		String authorization = request.exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
			throw new Failure(401, "Unauthorized", "no valid bearer token");
		}
		int size = request.path.size();
		Map<String, JsonObject> collection = size > 1 && "v1".equals(request.path.get(0)) ? resources.get(request.path.get(1)) : null;
		if (collection == null || size == 4 || size > 5) {
			throw new Failure(404, "NotFound", "no such resource");
		}
		String collectionName = request.path.get(1);
		if (size == 2 && "GET".equals(request.method)) {
			return list(request, collection.values());
		}
		boolean changeable = collectionName.equals("service_instances") || collectionName.equals("service_bindings");
		if (size == 2 && "POST".equals(request.method) && changeable) {
			return create(request, collectionName);
		}
		JsonObject resource = size > 2 ? collection.get(request.path.get(2)) : null;
		if (size == 5 && "operations".equals(request.path.get(3)) && operations.containsKey(request.path.get(4))) {
			return operations.get(request.path.get(4));
		}
		if (resource == null) {
			throw new Failure(404, "NotFound", "no such resource");
		}
		if (size == 3 && "GET".equals(request.method)) {
			return resource;
		}
		if (size == 3 && "DELETE".equals(request.method) && changeable) {
			collection.remove(resource.get("id").getAsString());
			String database = databaseOfInstance.remove(resource.get("id").getAsString());
			if (database != null) {
				databases.drop(database);
			} else if (resource.has("credentials")) {
				databases.dropUser(databaseOfInstance.get(resource.get("service_instance_id").getAsString()),
						new Gson().fromJson(resource.get("credentials"), Map.class));
			}
			return accept(request, collectionName, resource, "delete", null);
		}
		if (size == 3 && "PATCH".equals(request.method) && collectionName.equals("service_instances")) {
			resource.add("parameters", request.json().get("parameters"));
			resource.addProperty("updated_at", now());
			return accept(request, collectionName, resource, "update", null);
		}
		throw new Failure(405, "MethodNotAllowed", request.method + " is not allowed here");
	}

	/**
	 * A client-credentials token: by GET with Basic client id and secret, or by POST of the
	 * client id alone, as the certificate flow sends it (plain HTTP carries no certificate here).
	 */
	private JsonElement token(Request request) throws Failure {
		String[] basic = request.basicCredentials();
		Map<String, String> form = Request.form(request.body);
		boolean valid = basic != null ? clientId.equals(basic[0]) && clientSecret.equals(basic[1])
				: "POST".equals(request.method) && clientId.equals(form.get("client_id"));
		String grantType = basic != null ? request.query.get("grant_type") : form.get("grant_type");
		if (!valid || !"client_credentials".equals(grantType)) {
			throw new Failure(401, "unauthorized", "Bad credentials");
		}
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		JsonObject json = new JsonObject();
		json.addProperty("access_token", token);
		json.addProperty("token_type", "bearer");
		json.addProperty("expires_in", 43199);
		return json;
	}

	private JsonElement create(Request request, String collectionName) throws Exception {
		JsonObject body = request.json();
		String error = null;
		JsonObject resource;
		if (collectionName.equals("service_instances")) {
			String planId = body.has("service_plan_id") ? body.get("service_plan_id").getAsString() : "";
			if (!resources.get("service_plans").containsKey(planId)) {
				throw new Failure(400, "BadRequest", "service plan '" + planId + "' not found");
			}
			for (JsonObject instance : resources.get("service_instances").values()) {
				if (instance.get("service_plan_id").getAsString().equals(planId) && instance.get("name").equals(body.get("name"))) {
					throw new Failure(409, "Conflict", "a service instance named " + body.get("name") + " exists in the plan");
				}
			}
			int instances = resources.get("service_instances").size();
			resource = newResource(collectionName, "name", body.get("name").getAsString());
			resource.addProperty("service_plan_id", planId);
			if (instances >= quota) {
				error = "quota of " + quota + " service instances exceeded";
			} else {
				databaseOfInstance.put(resource.get("id").getAsString(), databases.newDatabase());
			}
			resource.addProperty("usable", error == null);
		} else {
			String instanceId = body.has("service_instance_id") ? body.get("service_instance_id").getAsString() : "";
			JsonObject instance = resources.get("service_instances").get(instanceId);
			resource = newResource(collectionName, "name", body.has("name") ? body.get("name").getAsString() : "");
			resource.addProperty("service_instance_id", instanceId);
			if (instance == null || !instance.get("ready").getAsBoolean()) {
				error = "service instance '" + instanceId + "' is not ready";
			} else {
				resource.add("credentials", new Gson().toJsonTree(databases.newCredentials(databaseOfInstance.get(instanceId))));
			}
		}
		resource.add("parameters", body.get("parameters"));
		resource.add("labels", body.has("labels") ? body.get("labels") : new JsonObject());
		return accept(request, collectionName, resource, "create", error);
	}

	/**
	 * Records the finished operation on the resource and answers 202 with its Location.
	 */
	private JsonElement accept(Request request, String collectionName, JsonObject resource, String type, String error) {
		JsonObject operation = new JsonObject();
		String id = UUID.randomUUID().toString();
		operation.addProperty("id", id);
		operation.addProperty("type", type);
		operation.addProperty("state", error == null ? "succeeded" : "failed");
		operation.addProperty("ready", true);
		operation.addProperty("resource_id", resource.get("id").getAsString());
		if (error != null) {
			JsonObject description = new JsonObject();
			description.addProperty("error", "OperationFailed");
			description.addProperty("description", error);
			JsonArray errors = new JsonArray();
			errors.add(description);
			operation.add("errors", errors);
		}
		String now = now();
		operation.addProperty("created_at", now);
		operation.addProperty("updated_at", now);
		operations.put(id, operation);
		resource.add("last_operation", operation);
		if (!type.equals("update")) {
			resource.addProperty("ready", error == null);
		}
		request.exchange.getResponseHeaders().set("Location",
				"/v1/" + collectionName + "/" + resource.get("id").getAsString() + "/operations/" + id);
		request.status = 202;
		return new JsonObject();
	}

	/**
	 * The resources that match fieldQuery and labelQuery ("key eq 'value'" joined by " and "), a
	 * page of them from the offset in "token", with a Link to the next page.
	 */
	private JsonElement list(Request request, Iterable<JsonObject> all) throws Failure {
		Map<String, String> fields = terms(request.query.get("fieldQuery"));
		Map<String, String> labels = terms(request.query.get("labelQuery"));
		List<JsonObject> matching = new ArrayList<>();
		for (JsonObject resource : all) {
			boolean matches = fields.entrySet().stream().allMatch(term -> resource.has(term.getKey())
					&& term.getValue().equals(resource.get(term.getKey()).getAsString()));
			JsonObject resourceLabels = resource.has("labels") ? resource.getAsJsonObject("labels") : new JsonObject();
			matches &= labels.entrySet().stream().allMatch(term -> resourceLabels.has(term.getKey())
					&& resourceLabels.getAsJsonArray(term.getKey()).contains(new JsonPrimitive(term.getValue())));
			if (matches) {
				matching.add(resource);
			}
		}
		int offset = Integer.parseInt(request.query.getOrDefault("token", "0"));
		int limit = request.query.containsKey("max_items") ? Integer.parseInt(request.query.get("max_items")) : pageSize;
		int end = Math.min(matching.size(), offset + limit);
		JsonArray items = new JsonArray();
		matching.subList(Math.min(offset, end), end).forEach(items::add);
		if (limit > 0 && end < matching.size()) {
			String query = request.exchange.getRequestURI().getRawQuery().replaceAll("&?token=\\d+", "");
			request.exchange.getResponseHeaders().add("Link",
					"<" + request.exchange.getRequestURI().getPath() + "?" + query + "&token=" + end + ">; rel=\"next\"");
		}
		JsonObject json = new JsonObject();
		json.addProperty("num_items", matching.size());
		json.add("items", items);
		return json;
	}

	private static Map<String, String> terms(String query) throws Failure {
		Map<String, String> terms = new HashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String term : query.split(" and ")) {
				Matcher matcher = QUERY_TERM.matcher(term);
				if (!matcher.matches()) {
					throw new Failure(400, "BadRequest", "unsupported query term: " + term);
				}
				terms.put(matcher.group(1), matcher.group(2));
			}
		}
		return terms;
	}
}
