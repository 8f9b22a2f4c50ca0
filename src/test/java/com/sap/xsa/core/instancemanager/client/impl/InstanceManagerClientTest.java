/*
 * Runs every Instance Manager job of the client against local servers. The servers are three
 * InstanceManagerStandIn objects sharing one Databases, and a raw HttpServer, all started once in
 * startStandIns before any test and stopped in stopStandIns. The servers and the static client on
 * guid-1 are shared by all tests. Each test therefore works on its own tenant ids, such as
 * "create-1" or "rebind-1", so tests do not see each other's instances. Clients come from
 * VCAP_SERVICES text built by vcap, or from a bare URL through brokenClient.
 */
package com.sap.xsa.core.instancemanager.client.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sap.xsa.core.instancemanager.client.DeleteOptions;
import com.sap.xsa.core.instancemanager.client.GetOptions;
import com.sap.xsa.core.instancemanager.client.ImClientException;
import com.sap.xsa.core.instancemanager.client.ImClientOperationException;
import com.sap.xsa.core.instancemanager.client.ImClientTimeoutException;
import com.sap.xsa.core.instancemanager.client.InstanceCreationOptions;
import com.sap.xsa.core.instancemanager.client.InstanceManagerClient;
import com.sap.xsa.core.instancemanager.client.ManagedServiceInstance;
import com.sap.xsa.core.instancemanager.client.MigrationStatus;
import com.sap.xsa.core.instancemanager.client.OperationStatus;
import com.sap.xsa.core.instancemanager.client.RebindOptions;
import com.sap.xsa.core.instancemanager.client.ServiceInstance;
import com.sap.xsa.core.instancemanager.client.impl.servicemanager.Callbacks;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Databases;
import standin.InstanceManagerStandIn;

/**
 * The Instance Manager jobs, through InstanceManagerClientFactory against Instance Manager stand-ins:
 * one as it is, one whose quota lets every creation fail, one that takes 3 seconds to provision;
 * and against a server that answers every read of an instance with 500 once it was posted or deleted.
 */
public class InstanceManagerClientTest {
	/**
	 * Each InstanceManagerStandIn below gets this same Databases, and it is stopped last, after
	 * every server.
	 */
	private static Databases databases;
	private static InstanceManagerStandIn instanceManager;
	private static InstanceManagerStandIn failing;
	private static InstanceManagerStandIn slow;
	/**
	 * A hand-written server for the timeout paths, with no InstanceManagerStandIn behind it.
	 */
	private static HttpServer brokenAfterChange;
	/**
	 * Built on guid-1 of the normal server and used by most tests; its instances stay on the
	 * server across tests.
	 */
	private static InstanceManagerClient client;

	@BeforeClass
	public static void startStandIns() throws Exception {
		databases = new Databases(0);
		instanceManager = new InstanceManagerStandIn(settings("im.quota", "100"), databases);
		// A quota of 0 makes every creation fail with "quota of 0 managed instances exceeded", as
		// createsBlockingWithOptionsAndEndsInFailureOrTimeout expects.
		failing = new InstanceManagerStandIn(settings("im.quota", "0"), databases);
		// Provisioning takes 3000 ms, longer than the timeout of 1 the tests pass, so waiting ends
		// before the instance is ready.
		slow = new InstanceManagerStandIn(settings("im.provisioningDelayMillis", "3000"), databases);
		client = InstanceManagerClientFactory.getInstances(vcap(instanceManager, "guid-1", "im-password")).get(0);
		// Records every path that received a POST or DELETE; reads of such a path fail from then
		// on.
		Set<String> changed = ConcurrentHashMap.newKeySet();
		// Port 0 lets the system choose a free port; brokenClient reads it back through
		// getAddress().getPort().
		brokenAfterChange = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		brokenAfterChange.createContext("/", exchange -> {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			// Any non-GET request is accepted with no body (-1): POST gets 201, anything else 204.
			if (!method.equals("GET")) {
				changed.add(path);
				exchange.sendResponseHeaders(method.equals("POST") ? 201 : 204, -1);
			} else if (changed.contains(path)) {
				// A read after a change always gets 500, so polling after a create or delete never
				// reaches a final status and the client's wait runs out.
				exchange.sendResponseHeaders(500, -1);
			} else {
				// Reads of an untouched path report CREATION_SUCCEEDED.
				byte[] body = "{\"status\": \"CREATION_SUCCEEDED\"}".getBytes();
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			// Closing ends the exchange in every branch; a response left open would leave the
			// client waiting.
			exchange.close();
		});
		brokenAfterChange.start();
	}

	@AfterClass
	public static void stopStandIns() {
		instanceManager.stop();
		failing.stop();
		slow.stop();
		brokenAfterChange.stop(0);
		databases.stop();
	}

	/**
	 * Every server gets port 0 plus the one setting under test.
	 */
	private static Properties settings(String key, String value) {
		Properties settings = new Properties();
		settings.setProperty("im.port", "0");
		settings.setProperty(key, value);
		return settings;
	}

	static String vcap(InstanceManagerStandIn standIn, String guid, String password) {
		String url = "http://localhost:" + standIn.getPort() + "/managed_instances/" + guid;
		return "{\"managed-hana\": [{\"name\": \"im-" + guid + "\", \"label\": \"managed-hana\", \"plan\": \"hdi-shared\","
				+ " \"tags\": [\"managed\", \"xsa-instancemanager\"], \"credentials\": {\"user\": \"im-user\", \"password\": \""
				+ password + "\", \"get_all_managed_instances_url\": \"" + url + "\", \"get_managed_instance_url\": \"" + url
				+ "/{id}\", \"post_managed_instance_url\": \"" + url + "/{id}\", \"delete_managed_instance_url\": \"" + url + "/{id}\"}}],"
				+ " \"other\": [{\"name\": \"other\", \"tags\": [\"other\"], \"credentials\": {}}]}";
	}

	/**
	 * A different guid gives a separate set of instances on the same server: guid-other lists none
	 * of guid-1's.
	 */
	private static InstanceManagerClient clientOf(InstanceManagerStandIn standIn, String guid) throws Exception {
		return InstanceManagerClientFactory.getInstances(vcap(standIn, guid, "im-password")).get(0);
	}

	/**
	 * Built from a bare URL, user and password instead of VCAP text; the URL path carries the
	 * guid.
	 */
	private static InstanceManagerClient brokenClient() throws Exception {
		String url = "http://localhost:" + brokenAfterChange.getAddress().getPort() + "/managed_instances/guid-broken";
		return InstanceManagerClientFactory.getInstance(url, "im-user", "im-password");
	}

	/**
	 * A failed login yields false instead of an exception, so tests can assert that old
	 * credentials no longer work.
	 */
	private static boolean connects(Map<String, Object> credentials) {
		try (Connection connection = DriverManager.getConnection((String) credentials.get("url"),
				(String) credentials.get("user"), (String) credentials.get("password"))) {
			return connection.isValid(5);
		} catch (SQLException e) {
			return false;
		}
	}

	@Test
	public void parsesTheTaggedServicesOfVcapServices() throws Exception {
		// The parser also accepts the services wrapped in a "VCAP_SERVICES" key.
		List<ServiceInstance> services = InstanceManagerClientFactory.getServicesFromVCAP(
				"{\"VCAP_SERVICES\": " + vcap(instanceManager, "guid-1", "im-password") + "}");
		assertEquals(1, services.size());
		assertEquals("im-guid-1", services.get(0).getInstanceName());
		assertEquals("managed-hana", services.get(0).getServiceName());

		String valid = vcap(instanceManager, "guid-1", "im-password");
		String url = "http://localhost:" + instanceManager.getPort() + "/managed_instances/guid-1\"";
		// Each invalid text must throw ImClientException. The cases are: truncated JSON,
		// credentials without user, a URL without scheme, an ftp URL, and a non-numeric port.
		for (String invalid : new String[] { "{\"managed-hana\": [", valid.replace("\"user\": \"im-user\", ", ""),
				valid.replace(url, "\"localhost\""), valid.replace(url, "\"ftp://localhost/managed_instances/guid-1\""),
				valid.replace(url, "\"http://localhost:port/managed_instances/guid-1\"") }) {
			assertThrows(invalid, ImClientException.class, () -> InstanceManagerClientFactory.getServicesFromVCAP(invalid));
		}

		// Standard error is captured because a top-level JSON array yields an empty list with a
		// log message; the log must not contain the password.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			assertTrue(InstanceManagerClientFactory.getServicesFromVCAP("[" + valid + "]").isEmpty());
		} finally {
			System.setErr(err);
		}
		assertFalse(log.toString(), log.toString().contains("im-password"));
	}

	@Test
	public void buildsClientsFromUrlServiceInstanceOrVcap() throws Exception {
		String url = "http://localhost:" + instanceManager.getPort() + "/managed_instances/guid-2";
		assertTrue(InstanceManagerClientFactory.getInstance(url, "im-user", "im-password").isInstanceManagerAlive());
		ServiceInstance service = InstanceManagerClientFactory.getServicesFromVCAP(vcap(instanceManager, "guid-2", "im-password")).get(0);
		assertTrue(InstanceManagerClientFactory.getInstance(service).isInstanceManagerAlive());
		assertEquals(1, InstanceManagerClientFactory.getInstances(vcap(instanceManager, "guid-2", "im-password")).size());
		// A URL without the managed_instances path and guid is rejected.
		assertThrows(ImClientException.class, () -> InstanceManagerClientFactory.getInstance("http://localhost:8091", "im-user", "im-password"));
	}

	@Test
	public void answersAliveAndVersions() throws Exception {
		assertTrue(client.isInstanceManagerAlive());
		// A wrong password makes the aliveness check return false rather than throw.
		assertFalse(InstanceManagerClientFactory.getInstances(vcap(instanceManager, "guid-1", "wrong")).get(0).isInstanceManagerAlive());
		assertEquals("1.12.0", client.getInstanceManagerVersion().toString());
		// The library version must match the project.version system property.
		assertEquals(System.getProperty("project.version"), client.getClientLibVersion().toString());
	}

	@Test
	public void createsBlockingWithOptionsAndEndsInFailureOrTimeout() throws Exception {
		InstanceCreationOptions options = new InstanceCreationOptions();
		options.setProvisioningParameters(Collections.singletonMap("size", "small"));
		// The blocking create returns only once the instance is ready, with the provisioning
		// parameters sent and credentials that connect.
		ManagedServiceInstance instance = client.createManagedInstance("create-1", options);
		assertEquals(OperationStatus.CREATION_SUCCEEDED, instance.getStatus());
		assertEquals("small", instance.getProvisioningParameters().get("size"));
		assertTrue(connects(instance.getCredentials()));
		assertEquals(OperationStatus.CREATION_SUCCEEDED, client.createManagedInstance("create-2").getStatus());

		// The server's failure text is carried on the exception as getOperationFailureMessage.
		ImClientOperationException failed = assertThrows(ImClientOperationException.class,
				() -> clientOf(failing, "guid-failing").createManagedInstance("create-3"));
		assertEquals("quota of 0 managed instances exceeded", failed.getOperationFailureMessage());
		assertThrows(ImClientTimeoutException.class, () -> clientOf(slow, "guid-slow").createManagedInstance("create-4", null, 1));
	}

	@Test
	public void createsWithACallback() throws Exception {
		// Callbacks turns each outcome into a string; next() gives the next one, so every call
		// below is followed by exactly one next().
		Callbacks callbacks = new Callbacks();
		client.createManagedInstance("callback-1", callbacks.creation);
		assertEquals("success callback-1", callbacks.next());
		clientOf(failing, "guid-failing").createManagedInstance("callback-2", callbacks.creation, new InstanceCreationOptions());
		assertEquals("error callback-2: quota of 0 managed instances exceeded", callbacks.next());
		clientOf(slow, "guid-slow").createManagedInstance("callback-3", callbacks.creation, null, 1);
		assertEquals("timeout callback-3", callbacks.next());
		// The post succeeds but each poll gets 500, so the expected outcome is a timeout, not an
		// error.
		brokenClient().createManagedInstance("callback-4", callbacks.creation, null, 1);
		assertEquals("timeout callback-4", callbacks.next());
	}

	@Test
	public void getsAndListsThroughTheSharedCache() throws Exception {
		client.createManagedInstance("get-1");
		ManagedServiceInstance instance = client.getManagedInstance("get-1");
		// assertSame shows the read returns the cached object; a second client on the same guid
		// gets that same object from the shared cache.
		assertSame(instance, client.getFromInstanceCache("get-1"));
		assertSame(instance, clientOf(instanceManager, "guid-1").getManagedInstance("get-1"));
		assertNull(client.getManagedInstance("unknown"));

		// After clearCache, the instance comes back only through a read with forceCacheUpdate set.
		client.clearCache();
		assertNull(client.getFromInstanceCache("get-1"));
		GetOptions options = new GetOptions();
		options.setForceCacheUpdate(true);
		assertEquals("get-1", client.getManagedInstance("get-1", options).getId());
		assertTrue(client.getManagedInstances(options).stream().anyMatch(listed -> listed.getId().equals("get-1")));
		// Listing puts every listed instance into the cache.
		assertTrue(client.getManagedInstances().stream().allMatch(listed -> client.getFromInstanceCache(listed.getId()) != null));
		assertTrue(clientOf(instanceManager, "guid-other").getManagedInstances().isEmpty());
	}

	@Test
	public void deletesBlockingAndWithACallback() throws Exception {
		client.createManagedInstance("delete-1");
		client.deleteManagedInstance("delete-1");
		assertNull(client.getManagedInstance("delete-1", true));
		assertNull(client.getFromInstanceCache("delete-1"));
		// Deleting an id that is already gone must not throw.
		client.deleteManagedInstance("delete-1");

		client.createManagedInstance("delete-2");
		Callbacks callbacks = new Callbacks();
		client.deleteManagedInstance("delete-2", callbacks.deletion);
		assertEquals("deleted delete-2", callbacks.next());
		assertNull(client.getManagedInstance("delete-2", true));
		// A callback deletion of an already deleted id still reports "deleted".
		client.deleteManagedInstance("delete-2", callbacks.deletion);
		assertEquals("deleted delete-2", callbacks.next());
		// As with callback-4, the delete is accepted but polling gets 500 until the timeout of 1
		// runs out.
		brokenClient().deleteManagedInstance("delete-3", callbacks.deletion, 1);
		assertEquals("timeout delete-3", callbacks.next());
	}

	@Test
	public void renamesAndSwapsIds() throws Exception {
		ManagedServiceInstance first = client.createManagedInstance("rename-1");
		ManagedServiceInstance second = client.createManagedInstance("rename-2");
		// A rename moves the credentials to the new id and leaves the old id unreadable.
		client.renameId("rename-1", "renamed-1");
		assertNull(client.getManagedInstance("rename-1", true));
		assertEquals(first.getCredentials(), client.getManagedInstance("renamed-1", true).getCredentials());

		client.swapId("renamed-1", "rename-2");
		assertEquals(first.getCredentials(), client.getManagedInstance("rename-2", true).getCredentials());
		assertEquals(second.getCredentials(), client.getManagedInstance("renamed-1", true).getCredentials());
		// Renaming onto an existing id throws ImClientException, and so does swapping with an
		// unknown id.
		assertThrows(ImClientException.class, () -> client.renameId("rename-2", "renamed-1"));
		assertThrows(ImClientException.class, () -> client.swapId("unknown", "rename-2"));
	}

	@Test
	public void rebindsWithNewCredentials() throws Exception {
		ManagedServiceInstance instance = client.createManagedInstance("rebind-1");
		// A rebind updates the cache with new credentials, and the old credentials stop
		// connecting.
		client.rebindManagedInstance("rebind-1");
		ManagedServiceInstance rebound = client.getFromInstanceCache("rebind-1");
		assertNotEquals(instance.getCredentials(), rebound.getCredentials());
		assertTrue(connects(rebound.getCredentials()));
		assertFalse(connects(instance.getCredentials()));

		// With a deletion time an hour ahead, the previous binding must still connect after the
		// next rebind.
		RebindOptions options = new RebindOptions().withBindingParameters(Collections.singletonMap("role", "reader"))
				.setDeletionTime(LocalDateTime.now().plusHours(1));
		client.rebindManagedInstance("rebind-1", options);
		ManagedServiceInstance reboundAgain = client.getFromInstanceCache("rebind-1");
		assertEquals("reader", reboundAgain.getBindingParameters().get("role"));
		// The new binding's creation timestamp is later than that of the binding it replaces.
		assertTrue(reboundAgain.getBindingCreatedOnTimestamp() > rebound.getBindingCreatedOnTimestamp());
		assertTrue(connects(rebound.getCredentials()));
		assertThrows(ImClientException.class, () -> client.rebindManagedInstance("unknown"));
	}

	@Test
	public void marksAnInstanceAsMigrated() throws Exception {
		// A new instance starts as NOT_YET_MIGRATED; migrating to "container-1" sets
		// MIGRATION_SUCCEEDED, and the instance stays readable afterwards.
		assertEquals(MigrationStatus.NOT_YET_MIGRATED, client.createManagedInstance("migrate-1").getMigrationStatus());
		ManagedServiceInstance migrated = client.migrateManagedInstance("migrate-1", "container-1");
		assertEquals(MigrationStatus.MIGRATION_SUCCEEDED, migrated.getMigrationStatus());
		assertNotNull(client.getManagedInstance("migrate-1"));
	}

	@Test
	public void doesNotDeleteBindings() {
		// Both deleteBindings overloads are expected to throw ImClientException for an Instance
		// Manager client, whatever the id.
		assertThrows(ImClientException.class, () -> client.deleteBindings("any", true));
		assertThrows(ImClientException.class, () -> client.deleteBindings("any", new DeleteOptions()));
	}
}
