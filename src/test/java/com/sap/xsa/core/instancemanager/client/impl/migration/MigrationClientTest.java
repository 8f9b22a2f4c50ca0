package com.sap.xsa.core.instancemanager.client.impl.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.sap.xsa.core.instancemanager.client.GetOptions;
import com.sap.xsa.core.instancemanager.client.ImClientException;
import com.sap.xsa.core.instancemanager.client.InstanceManagerClient;
import com.sap.xsa.core.instancemanager.client.ManagedServiceInstance;
import com.sap.xsa.core.instancemanager.client.ManagedServiceInstanceSource;
import com.sap.xsa.core.instancemanager.client.MigrationStatus;
import com.sap.xsa.core.instancemanager.client.DeleteOptions;
import com.sap.xsa.core.instancemanager.client.impl.InstanceManagerClientFactory;
import com.sap.xsa.core.instancemanager.client.impl.servicemanager.ServiceManagerClientImpl;

import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Databases;
import standin.InstanceManagerStandIn;
import standin.ServiceManagerStandIn;

/**
 * The migration jobs, through MigrationClientImpl over a client of each stand-in.
 */
public class MigrationClientTest {
	private static Databases databases;
	private static InstanceManagerStandIn instanceManager;
	private static ServiceManagerStandIn serviceManager;
	private static InstanceManagerClient imClient;
	private static ServiceManagerClientImpl smClient;
	private static MigrationClientImpl client;

	@BeforeClass
	public static void startStandIns() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("im.port", "0");
		settings.setProperty("sm.port", "0");
		databases = new Databases(0);
		instanceManager = new InstanceManagerStandIn(settings, databases);
		serviceManager = new ServiceManagerStandIn(settings, databases);
		imClient = InstanceManagerClientFactory.getInstance(
				"http://localhost:" + instanceManager.getPort() + "/managed_instances/guid-1", "im-user", "im-password");
		String url = "http://localhost:" + serviceManager.getPort();
		smClient = new ServiceManagerClientImpl("container-1", url, url, "sm-client", "sm-secret");
		client = new MigrationClientImpl(imClient, smClient);
	}

	@AfterClass
	public static void stopStandIns() {
		instanceManager.stop();
		serviceManager.stop();
		databases.stop();
	}

	private static Map<String, ManagedServiceInstanceSource> sources(boolean imCredentialsFallback, GetOptions options) throws Exception {
		return client.getManagedInstances(imCredentialsFallback, options).stream()
				.collect(Collectors.toMap(ManagedServiceInstance::getId, ManagedServiceInstance::getSource));
	}

	@Test
	public void getsAndListsServiceManagerFirst() throws Exception {
		imClient.createManagedInstance("get-im");
		imClient.createManagedInstance("get-both");
		client.createManagedInstance("get-both");
		smClient.deleteBindings("get-both", false);

		assertEquals(ManagedServiceInstanceSource.INSTANCE_MANAGER, client.getManagedInstance("get-im", true).getSource());
		GetOptions noBinding = new GetOptions();
		noBinding.setForceCacheUpdate(true);
		assertEquals(ManagedServiceInstanceSource.SERVICE_MANAGER, client.getManagedInstance("get-both", false, noBinding).getSource());
		assertEquals(ManagedServiceInstanceSource.INSTANCE_MANAGER, client.getManagedInstance("get-both", true, noBinding).getSource());
		assertNull(client.getManagedInstance("unknown", noBinding));

		assertEquals(ManagedServiceInstanceSource.SERVICE_MANAGER, sources(false, noBinding).get("get-both"));
		Map<String, ManagedServiceInstanceSource> withFallback = sources(true, noBinding);
		assertEquals(ManagedServiceInstanceSource.INSTANCE_MANAGER, withFallback.get("get-both"));
		assertEquals(ManagedServiceInstanceSource.INSTANCE_MANAGER, withFallback.get("get-im"));
		assertEquals(ManagedServiceInstanceSource.SERVICE_MANAGER, client.getManagedInstance("get-both").getSource());
	}

	@Test
	public void createsThroughServiceManagerAndDeletesOnBoth() throws Exception {
		assertEquals(ManagedServiceInstanceSource.SERVICE_MANAGER, client.createManagedInstance("create-1").getSource());
		imClient.createManagedInstance("create-1");
		client.deleteManagedInstance("create-1");
		assertNull(smClient.getManagedInstance("create-1", true));
		assertNull(imClient.getManagedInstance("create-1", true));
	}

	@Test
	public void routesRebindRenameAndSwapToTheHolder() throws Exception {
		ManagedServiceInstance im = imClient.createManagedInstance("route-im");
		imClient.createManagedInstance("route-im-2");
		ManagedServiceInstance sm = client.createManagedInstance("route-sm");

		client.rebindManagedInstance("route-im");
		assertNotEquals(im.getCredentials(), imClient.getManagedInstance("route-im", true).getCredentials());
		client.rebindManagedInstance("route-sm");
		assertNotEquals(sm.getCredentials(), smClient.getManagedInstance("route-sm", true).getCredentials());

		client.swapId("route-im", "route-im-2");
		client.renameId("route-im-2", "route-renamed");
		assertEquals(ManagedServiceInstanceSource.INSTANCE_MANAGER, client.getManagedInstance("route-renamed", true).getSource());
		assertThrows(ImClientException.class, () -> client.renameId("route-sm", "route-renamed-2"));
	}

	@Test
	public void migratesIntoTheServiceManagerContainer() throws Exception {
		imClient.createManagedInstance("migrate-1");
		ManagedServiceInstance migrated = client.migrateManagedInstance("migrate-1");
		assertEquals(ManagedServiceInstanceSource.INSTANCE_MANAGER, migrated.getSource());
		assertEquals(MigrationStatus.MIGRATION_SUCCEEDED, migrated.getMigrationStatus());
	}

	@Test
	public void doesNotDeleteBindings() {
		assertThrows(ImClientException.class, () -> client.deleteBindings("any", false));
		assertThrows(ImClientException.class, () -> client.deleteBindings("any", new DeleteOptions()));
	}
}
