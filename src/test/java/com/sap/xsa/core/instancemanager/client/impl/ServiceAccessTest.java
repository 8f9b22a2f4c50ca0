package com.sap.xsa.core.instancemanager.client.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sap.xsa.core.instancemanager.client.ImClientException;
import com.sap.xsa.core.instancemanager.client.ManagedServiceInstance;
import com.sap.xsa.core.instancemanager.client.ServiceAccess;
import com.sap.xsa.core.instancemanager.client.ServiceAccess.ServiceType;
import com.sap.xsa.core.instancemanager.client.impl.servicemanager.ServiceManagerClientImpl;
import com.sap.xsa.core.instancemanager.client.impl.servicemanager.ServiceInstanceImpl;
import com.sap.xsa.core.instancemanager.util.Json;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Databases;
import standin.InstanceManagerStandIn;
import standin.ServiceManagerStandIn;

/**
 * Database access from an instance's credentials, and the Service Manager's VCAP_SERVICES entry.
 * Surefire sets VCAP_APPLICATION to application "app" in space "space" of org "org".
 */
public class ServiceAccessTest {
	private static Databases databases;
	private static InstanceManagerStandIn instanceManager;
	private static ServiceManagerStandIn serviceManager;
	private static String smUrl;

	@BeforeClass
	public static void startStandIns() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("im.port", "0");
		settings.setProperty("sm.port", "0");
		databases = new Databases(0);
		instanceManager = new InstanceManagerStandIn(settings, databases);
		serviceManager = new ServiceManagerStandIn(settings, databases);
		smUrl = "http://localhost:" + serviceManager.getPort();
	}

	@AfterClass
	public static void stopStandIns() {
		instanceManager.stop();
		serviceManager.stop();
		databases.stop();
	}

	private static int tablesSeenBy(Connection connection) throws Exception {
		try (Connection closing = connection;
				ResultSet result = closing.createStatement().executeQuery(
						"SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'")) {
			result.next();
			return result.getInt(1);
		}
	}

	@Test
	public void instanceManagerAccessConnectsByDescriptionAndName() throws Exception {
		ManagedServiceInstance instance = InstanceManagerClientFactory.getInstance(
				"http://localhost:" + instanceManager.getPort() + "/managed_instances/guid-1", "im-user", "im-password")
				.createManagedInstance("access-1");
		ServiceAccess access = InstanceManagerClientFactory.getServiceAccess(instance);
		assertEquals(ServiceType.JDBC, access.getServiceType());
		try (Connection connection = access.getDBConnection()) {
			connection.createStatement().execute("CREATE TABLE NOTES (TEXT VARCHAR(100))");
		}
		assertEquals(1, tablesSeenBy(access.getDBConnection(Collections.singletonMap("user", (String) instance.getCredentials().get("user")))));
		assertEquals(1, tablesSeenBy(access.getDBConnection("access-1")));
		assertThrows(ImClientException.class, () -> access.getDBConnection(Collections.singletonMap("user", "other")));
		assertThrows(ImClientException.class, () -> access.getDBConnection("access-2"));
	}

	@Test
	public void accessRefusesOtherTypesAndMissingDrivers() {
		com.sap.xsa.core.instancemanager.client.impl.servicemanager.ManagedServiceInstanceImpl instance =
				new com.sap.xsa.core.instancemanager.client.impl.servicemanager.ManagedServiceInstanceImpl();
		Map<String, Object> credentials = new HashMap<>();
		credentials.put("url", "https://localhost/api");
		instance.setCredentials(credentials);
		ServiceAccess access = InstanceManagerClientFactory.getServiceAccess(instance);
		assertEquals(ServiceType.UNKNOWN, access.getServiceType());
		assertThrows(ImClientException.class, access::getDBConnection);

		credentials.put("url", "jdbc:h2:mem:none");
		credentials.put("driver", "org.example.MissingDriver");
		credentials.put("user", "user");
		credentials.put("password", "password");
		assertEquals(ServiceType.JDBC, access.getServiceType());
		assertThrows(ImClientException.class, access::getDBConnection);
		assertThrows(ImClientException.class, () -> new com.sap.xsa.core.instancemanager.client.impl.servicemanager.ServiceAccessImpl(instance).getDBConnection());
	}

	@Test
	public void serviceManagerAccessSetsTheApplicationSessionVariable() throws Exception {
		ManagedServiceInstance instance = new ServiceManagerClientImpl("container-1", smUrl, smUrl, "sm-client", "sm-secret")
				.createManagedInstance("access-3");
		ServiceAccess access = new com.sap.xsa.core.instancemanager.client.impl.servicemanager.ServiceAccessImpl(instance);
		StringWriter log = new StringWriter();
		DriverManager.setLogWriter(new PrintWriter(log, true));
		try {
			assertEquals(0, tablesSeenBy(access.getDBConnection()));
			assertTrue(log.toString().contains("?sessionVariable:APPLICATION=app/space/org\""));
			assertEquals(0, tablesSeenBy(access.getDBConnection("my-app")));
			assertTrue(log.toString().contains("?sessionVariable:APPLICATION=my-app/space/org\""));
			assertEquals(0, tablesSeenBy(access.getDBConnection(Collections.singletonMap("sessionVariable:APPLICATION", "given"))));
			assertTrue(log.toString().contains("?sessionVariable:APPLICATION=given/space/org\""));
		} finally {
			DriverManager.setLogWriter(null);
		}
	}

	@Test
	public void serviceManagerEntryOfVcapServicesBuildsAClient() throws Exception {
		String secret = "{\"clientid\": \"sm-client\", \"clientsecret\": \"sm-secret\", \"sm_url\": \"" + smUrl
				+ "\", \"url\": \"" + smUrl + "\", \"xsappname\": \"app\"}";
		String certificate = "{\"clientid\": \"sm-client\", \"certificate\": \"-----BEGIN CERTIFICATE-----\","
				+ " \"key\": \"-----BEGIN PRIVATE KEY-----\", \"certurl\": \"" + smUrl + "\", \"sm_url\": \"" + smUrl
				+ "\", \"xsappname\": \"app\"}";
		Json vcap = Json.fromString("{\"service-manager\": [{\"name\": \"sm\", \"label\": \"service-manager\", \"plan\": \"container\","
				+ " \"tags\": [\"sm\"], \"credentials\": " + secret + "}, {\"name\": \"sm-cert\", \"credentials\": " + certificate + "},"
				+ " {\"name\": \"sm-broken\", \"credentials\": {\"clientid\": \"sm-client\"}}]}");

		ServiceInstanceImpl secretEntry = vcap.get("service-manager[0]").getAs(ServiceInstanceImpl.class);
		secretEntry.parseAndValidateCredentials();
		assertTrue(new ServiceManagerClientImpl("container-1", secretEntry.getSMUrl(), secretEntry.getTokenUrl(),
				secretEntry.getClientId(), secretEntry.getClientSecret()).isInstanceManagerAlive());

		ServiceInstanceImpl certificateEntry = vcap.get("service-manager[1]").getAs(ServiceInstanceImpl.class);
		certificateEntry.parseAndValidateCredentials();
		assertTrue(new ServiceManagerClientImpl("container-1", certificateEntry.getSMUrl(), certificateEntry.getCertUrl(),
				certificateEntry.getClientId(), certificateEntry.getKey(), certificateEntry.getCertificate()).isInstanceManagerAlive());

		ServiceInstanceImpl brokenEntry = vcap.get("service-manager[2]").getAs(ServiceInstanceImpl.class);
		assertThrows(ImClientException.class, brokenEntry::parseAndValidateCredentials);
	}
}
