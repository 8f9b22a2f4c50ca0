/*
 * STAND-IN for the Instance Manager REST server, which can't be had here. It keeps managed
 * instances in memory, under /managed_instances/{guid} for any guid, and answers in the wire form
 * that client.impl.ManagedServiceInstanceImpl reads. Credentials are for in-memory H2 databases
 * (see Databases). Settings (with defaults): im.port (8091), im.user (im-user), im.password
 * (im-password), im.version (1.12.0), im.quota (100 instances a guid; one more fails to
 * create), im.provisioningDelayMillis (0: a creation is done at once).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Checks the Basic credentials on every request and then routes by path: version answers with the
 * configured version, and under managed_instances/{guid} it can list, create (POST), get, delete,
 * update (PUT) and rebind (POST .../rebind) instances. Instances are kept per guid in insertion
 * order. A creation past the quota is recorded as failed; otherwise it is provisioned at once, or
 * after the delay on the scheduler. Provisioning, rebinding and deleting create users, drop users
 * or end databases in Databases.
 */
public class InstanceManagerStandIn extends StandInServer {
	private final String user;
	private final String password;
	private final String version;
	private final int quota;
	private final long provisioningDelayMillis;
	private final Databases databases;
	private final Map<String, Map<String, Instance>> instancesByGuid = new HashMap<>();

	/** One managed instance: its JSON and its database. */
	private static class Instance {
		final JsonObject json = new JsonObject();
		final String database;

		Instance(String database) {
			this.database = database;
		}
	}

	public InstanceManagerStandIn(Properties settings, Databases databases) throws Exception {
		super(Integer.parseInt(settings.getProperty("im.port", "8091")));
		this.user = settings.getProperty("im.user", "im-user");
		this.password = settings.getProperty("im.password", "im-password");
		this.version = settings.getProperty("im.version", "1.12.0");
		this.quota = Integer.parseInt(settings.getProperty("im.quota", "100"));
		this.provisioningDelayMillis = Long.parseLong(settings.getProperty("im.provisioningDelayMillis", "0"));
		this.databases = databases;
	}

	@Override
	protected JsonElement serve(Request request) throws Exception {
		String[] credentials = request.basicCredentials();
		if (credentials == null || !user.equals(credentials[0]) || !password.equals(credentials[1])) {
			throw new Failure(401, "Unauthorized", "wrong user or password");
		}
		int size = request.path.size();
		if (size == 2 && "version".equals(request.path.get(1))) {
			JsonObject json = new JsonObject();
			json.addProperty("version", version);
			return json;
		}
		if (size < 2 || size > 4 || !"managed_instances".equals(request.path.get(0))) {
			throw new Failure(404, "NotFound", "no such resource");
		}
		Map<String, Instance> instances = instancesByGuid.computeIfAbsent(request.path.get(1), guid -> new LinkedHashMap<>());
		if (size == 2 && "GET".equals(request.method)) {
			JsonArray list = new JsonArray();
			instances.values().forEach(instance -> list.add(instance.json));
			return list;
		}
		String id = size > 2 ? request.path.get(2) : null;
		Instance instance = instances.get(id);
		if (size == 3 && "POST".equals(request.method)) {
			if (instance != null) {
				throw new Failure(409, "Conflict", "managed instance '" + id + "' exists");
			}
			request.status = 201;
			return create(instances, id, request.json()).json;
		}
		if (instance == null) {
			throw new Failure(404, "NotFound", "managed instance '" + id + "' not found");
		}
		if (size == 4 && "rebind".equals(request.path.get(3)) && "POST".equals(request.method)) {
			return rebind(instance, request.json());
		}
		if (size == 3) {
			switch (request.method) {
			case "GET":
				return instance.json;
			case "DELETE":
				instances.remove(id);
				databases.drop(instance.database);
				request.status = 204;
				return null;
			case "PUT":
				return update(instances, instance, request);
			default:
			}
		}
		throw new Failure(405, "MethodNotAllowed", request.method + " is not allowed here");
	}

	private Instance create(Map<String, Instance> instances, String id, JsonObject body) {
		Instance instance = new Instance(databases.newDatabase());
		instance.json.addProperty("id", id);
		instance.json.addProperty("migration_status", "NOT_YET_MIGRATED");
		instance.json.addProperty("label", "hana");
		instance.json.addProperty("plan", "hdi-shared");
		JsonArray tags = new JsonArray();
		tags.add("hana");
		instance.json.add("tags", tags);
		instance.json.add("provisioning_parameters", body.get("provisioning_parameters"));
		instance.json.add("binding_parameters", body.get("binding_parameters"));
		boolean overQuota = instances.size() >= quota;
		instances.put(id, instance);
		if (overQuota) {
			fail(instance, "quota of " + quota + " managed instances exceeded");
		} else if (provisioningDelayMillis > 0) {
			setStatus(instance, "CREATION_IN_PROGRESS");
			scheduler.schedule(() -> {
				synchronized (this) {
					provision(instance);
				}
			}, provisioningDelayMillis, TimeUnit.MILLISECONDS);
		} else {
			provision(instance);
		}
		return instance;
	}

	private void provision(Instance instance) {
		try {
			instance.json.add("credentials", new Gson().toJsonTree(databases.newCredentials(instance.database)));
			instance.json.addProperty("binding_created_on", nowMillis());
			setStatus(instance, "CREATION_SUCCEEDED");
		} catch (Exception e) {
			fail(instance, "failed to create the database: " + e.getMessage());
		}
	}

	private void fail(Instance instance, String message) {
		instance.json.addProperty("failed_message", message);
		setStatus(instance, "CREATION_FAILED");
	}

	private void setStatus(Instance instance, String status) {
		instance.json.addProperty("status", status);
		instance.json.addProperty("updated_on", nowMillis());
	}

	/**
	 * New credentials; the previous ones are dropped at the deletion time (at once without one),
	 * unless they are to be kept.
	 */
	private JsonElement rebind(Instance instance, JsonObject options) throws Exception {
		Map<?, ?> previous = new Gson().fromJson(instance.json.get("credentials"), Map.class);
		provision(instance);
		instance.json.add("binding_parameters", options.get("binding_parameters"));
		boolean keep = options.has("keepPreviousBindings") && options.get("keepPreviousBindings").getAsBoolean();
		if (previous != null && !keep) {
			long delay = !options.has("deletion_time") ? 0 : Duration.between(Instant.now(),
					ZonedDateTime.parse(options.get("deletion_time").getAsString()).toInstant()).toMillis();
			Callable<Void> drop = () -> {
				databases.dropUser(instance.database, previous);
				return null;
			};
			if (delay > 0) {
				scheduler.schedule(drop, delay, TimeUnit.MILLISECONDS);
			} else {
				drop.call();
			}
		}
		return instance.json;
	}

	/**
	 * tenant_id is the new id (rename, or with ?swap=true the id to swap with); the instance's own
	 * id with service_manager_container_id marks it as migrated into that container.
	 */
	private JsonElement update(Map<String, Instance> instances, Instance instance, Request request) throws Failure {
		JsonObject body = request.json();
		String id = instance.json.get("id").getAsString();
		String target = body.has("tenant_id") ? body.get("tenant_id").getAsString() : id;
		Instance other = instances.get(target);
		if (target.equals(id)) {
			if (body.has("service_manager_container_id")) {
				instance.json.addProperty("migration_status", "MIGRATION_SUCCEEDED");
			}
		} else if ("true".equals(request.query.get("swap"))) {
			if (other == null) {
				throw new Failure(404, "NotFound", "managed instance '" + target + "' not found");
			}
			rename(instances, other, id);
		} else if (other != null) {
			throw new Failure(409, "Conflict", "managed instance '" + target + "' exists");
		} else {
			instances.remove(id);
		}
		rename(instances, instance, target);
		return instance.json;
	}

	private void rename(Map<String, Instance> instances, Instance instance, String id) {
		instance.json.addProperty("id", id);
		instance.json.addProperty("updated_on", nowMillis());
		instances.put(id, instance);
	}
}
