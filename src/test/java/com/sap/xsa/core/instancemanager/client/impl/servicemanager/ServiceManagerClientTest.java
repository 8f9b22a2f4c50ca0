package com.sap.xsa.core.instancemanager.client.impl.servicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sap.xsa.core.instancemanager.client.DeleteOptions;
import com.sap.xsa.core.instancemanager.client.GetOptions;
import com.sap.xsa.core.instancemanager.client.ImClientException;
import com.sap.xsa.core.instancemanager.client.InstanceCreationOptions;
import com.sap.xsa.core.instancemanager.client.ManagedServiceInstance;
import com.sap.xsa.core.instancemanager.client.OperationStatus;
import com.sap.xsa.core.instancemanager.client.RebindOptions;
import com.sap.xsa.core.instancemanager.client.ServiceBinding;
import com.sap.xsa.core.instancemanager.client.UpdateOptions;
import com.sap.xsa.core.instancemanager.client.impl.servicemanager.dtos.SMServiceInstanceImpl;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Databases;
import standin.ServiceManagerStandIn;

/**
 * The Service Manager jobs, through ServiceManagerClientImpl against the Service Manager stand-in.
 */
public class ServiceManagerClientTest {
	private static Databases databases;
	private static ServiceManagerStandIn serviceManager;
	private static String url;
	private static ServiceManagerClientImpl client;

	@BeforeClass
	public static void startStandIn() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("sm.port", "0");
		settings.setProperty("sm.pageSize", "2");
		databases = new Databases(0);
		serviceManager = new ServiceManagerStandIn(settings, databases);
		url = "http://localhost:" + serviceManager.getPort();
		client = new ServiceManagerClientImpl("container-1", url, url, "sm-client", "sm-secret");
	}

	@AfterClass
	public static void stopStandIn() {
		serviceManager.stop();
		databases.stop();
	}

	private static Map<String, Object> parameters(String key, Object value) {
		return Collections.singletonMap(key, value);
	}

	@Test
	public void constructsWithSecretOrCertificate() {
		assertTrue(client.isInstanceManagerAlive());
		assertEquals("container-1", client.getServiceInstanceId());
		assertFalse(new ServiceManagerClientImpl("container-1", url, url, "sm-client", "wrong").isInstanceManagerAlive());
		ServiceManagerClientImpl certificateClient = new ServiceManagerClientImpl("container-2", url, url, "sm-client",
				"-----BEGIN PRIVATE KEY-----", "-----BEGIN CERTIFICATE-----", "hana", "schema");
		assertTrue(certificateClient.isInstanceManagerAlive());
		assertFalse(new ServiceManagerClientImpl("container-2", url, url, "other-client",
				"-----BEGIN PRIVATE KEY-----", "-----BEGIN CERTIFICATE-----").isInstanceManagerAlive());
	}

	@Test
	public void defaultPlanIsSetGloballyOrPerDataCenterButNotForACustomPlan() throws Exception {
		ServiceManagerClientImpl planClient = new ServiceManagerClientImpl("container-3", url, url, "sm-client", "sm-secret");
		planClient.setDefaultManagedServicePlan("hana", "schema");
		assertEquals("schema", planClient.getDefaultManagedServicePlan().getServicePlanName());
		planClient.setDefaultManagedServicePlanWithDataCenter("hana", "hdi-shared", "");
		assertEquals("hdi-shared", planClient.getDefaultManagedServicePlan().getServicePlanName());
		assertEquals("hana", planClient.getDefaultManagedServicePlan().getServiceOfferingName());
		assertThrows(ImClientException.class, () -> planClient.setDefaultManagedServicePlanWithDataCenter("hana", "hdi-shared", "eu-10"));
		ServiceManagerClientImpl customClient = new ServiceManagerClientImpl("container-3", url, url, "sm-client", "sm-secret", "hana", "schema");
		assertThrows(ImClientException.class, () -> customClient.setDefaultManagedServicePlan("hana", "hdi-shared"));
	}

	@Test
	public void createsOneInstanceAndOneLabelledBinding() throws Exception {
		InstanceCreationOptions options = new InstanceCreationOptions();
		options.setProvisioningParameters(parameters("size", 1));
		options.setBindingParameters(parameters("role", "admin"));
		ManagedServiceInstance instance = client.createManagedInstance("create-1", options);

		assertEquals(OperationStatus.CREATION_SUCCEEDED, instance.getStatus());
		assertTrue(((String) instance.getCredentials().get("url")).startsWith("jdbc:h2:tcp://localhost"));
		assertEquals(1, instance.getServiceInstances().size());
		ServiceBinding binding = instance.getBinding();
		assertEquals(instance.getServiceInstance().getId(), binding.getServiceInstanceId());
		assertEquals("create-1", binding.getLabels().get("tenant_id")[0]);
		assertEquals(instance.getServiceInstance().getServicePlanId(), binding.getLabels().get("service_plan_id")[0]);
		assertEquals("instance-manager-client-lib", binding.getLabels().get("managing_client_lib")[0]);
		assertEquals("create-1", instance.getServiceInstance().getLabels().get("tenant_id")[0]);
		assertEquals(instance, client.getFromInstanceCache("create-1"));
	}

	@Test
	public void createsWithACallback() throws Exception {
		Callbacks callbacks = new Callbacks();
		client.createManagedInstance("callback-1", callbacks.creation);
		assertEquals("success callback-1", callbacks.next());
		client.createManagedInstance("callback-1", callbacks.creation);
		assertTrue(callbacks.next().startsWith("error callback-1"));
	}

	@Test
	public void getsOneWithOptions() throws Exception {
		client.createManagedInstance("get-1");
		GetOptions options = new GetOptions();
		options.setPureCacheAccess(true);
		assertNotNull(client.getManagedInstance("get-1", options));
		assertNull(client.getManagedInstance("unknown", options));
		options.setForceCacheUpdate(true);
		assertThrows(ImClientException.class, () -> client.getManagedInstance("get-1", options));
		assertNull(client.getManagedInstance("unknown", true));

		client.deleteBindings("get-1", false);
		GetOptions noBinding = new GetOptions();
		noBinding.setForceCacheUpdate(true);
		assertEquals(OperationStatus.CREATION_FAILED, client.getManagedInstance("get-1", noBinding).getStatus());
		noBinding.setCreateBindingIfMissing(true);
		noBinding.setBindingParameters(parameters("role", "reader"));
		ManagedServiceInstance rebound = client.getManagedInstance("get-1", noBinding);
		assertEquals(OperationStatus.CREATION_SUCCEEDED, rebound.getStatus());
		assertEquals(1, rebound.getBindings().size());
	}

	@Test
	public void listsAcrossPagesAndBindsInstancesWithoutBinding() throws Exception {
		for (String id : new String[] { "list-1", "list-2", "list-3" }) {
			client.createManagedInstance(id);
		}
		client.deleteBindings("list-3", false);
		GetOptions noBinding = new GetOptions();
		noBinding.setForceCacheUpdate(true);
		Map<String, ManagedServiceInstance> listed = client.getManagedInstances(noBinding).stream()
				.collect(Collectors.toMap(ManagedServiceInstance::getId, instance -> instance));
		assertEquals(OperationStatus.CREATION_SUCCEEDED, listed.get("list-1").getStatus());
		assertEquals(OperationStatus.CREATION_SUCCEEDED, listed.get("list-2").getStatus());
		assertEquals(OperationStatus.CREATION_FAILED, listed.get("list-3").getStatus());

		List<ManagedServiceInstance> all = client.getManagedInstances();
		ManagedServiceInstance bound = all.stream().filter(instance -> instance.getId().equals("list-3")).findFirst().get();
		assertEquals(OperationStatus.CREATION_SUCCEEDED, bound.getStatus());
		assertTrue(all.size() >= 3);
	}

	@Test
	public void updatesParametersOfAKnownInstanceOnly() throws Exception {
		ManagedServiceInstance instance = client.createManagedInstance("update-1");
		UpdateOptions options = new UpdateOptions();
		options.setServiceInstanceParameters(parameters("size", 2));
		client.updateManagedInstance("update-1", options);
		SMServiceInstanceImpl updated = client.getSmRestClientWrapper().getServiceInstance(instance.getServiceInstance().getId(), "read");
		assertTrue(updated.getUpdatedAt().isAfter(instance.getServiceInstance().getUpdatedAt()));
		assertThrows(ImClientException.class, () -> client.updateManagedInstance("unknown", options));
	}

	@Test
	public void rebindsByIdAndByInstance() throws Exception {
		ManagedServiceInstance instance = client.createManagedInstance("rebind-1");
		client.rebindManagedInstance("rebind-1");
		ManagedServiceInstance rebound = client.getManagedInstance("rebind-1", true);
		assertNotEquals(instance.getCredentials().get("user"), rebound.getCredentials().get("user"));
		assertEquals(1, rebound.getBindings().size());

		RebindOptions keep = new RebindOptions().withBindingParameters(parameters("role", "admin"));
		keep.keepPreviousBindings = true;
		client.rebindManagedInstance(rebound, keep);
		assertEquals(2, client.getManagedInstance("rebind-1", true).getBindings().size());

		RebindOptions later = new RebindOptions().setDeletionTime(LocalDateTime.now().plusHours(1));
		assertThrows(ImClientException.class, () -> client.rebindManagedInstance("rebind-1", later));
		assertThrows(ImClientException.class, () -> client.rebindManagedInstance("unknown"));
	}

	@Test
	public void deletesBindingsKeepingTheLastValidOrLastCreated() throws Exception {
		client.createManagedInstance("bindings-1");
		RebindOptions keep = new RebindOptions();
		keep.keepPreviousBindings = true;
		client.rebindManagedInstance("bindings-1", keep);
		client.rebindManagedInstance("bindings-1", keep);
		List<ServiceBinding> bindings = client.getManagedInstance("bindings-1", true).getBindings();
		assertEquals(3, bindings.size());

		DeleteOptions both = new DeleteOptions();
		both.setKeepLastCreatedBindings(true);
		both.setKeepLastValidBindings(true);
		assertThrows(ImClientException.class, () -> client.deleteBindings("bindings-1", both));

		DeleteOptions lastCreated = new DeleteOptions();
		lastCreated.setKeepLastCreatedBindings(true);
		client.rebindManagedInstance("bindings-1", keep);
		client.deleteBindings("bindings-1", lastCreated);
		ManagedServiceInstance instance = client.getManagedInstance("bindings-1", true);
		assertEquals(1, instance.getBindings().size());

		client.rebindManagedInstance("bindings-1", keep);
		DeleteOptions lastValid = new DeleteOptions();
		lastValid.setKeepLastValidBindings(true);
		client.deleteBindings("bindings-1", lastValid);
		List<ServiceBinding> left = client.getManagedInstance("bindings-1", true).getBindings();
		assertEquals(1, left.size());

		client.deleteBinding(left.get(0).getId());
		GetOptions noBinding = new GetOptions();
		noBinding.setForceCacheUpdate(true);
		assertEquals(OperationStatus.CREATION_FAILED, client.getManagedInstance("bindings-1", noBinding).getStatus());
	}

	@Test
	public void deletesManagedInstancesAndServiceInstances() throws Exception {
		client.createManagedInstance("delete-1");
		client.deleteManagedInstance("delete-1");
		assertNull(client.getManagedInstance("delete-1", true));
		client.deleteManagedInstance("delete-1");

		client.createManagedInstance("delete-2");
		Callbacks callbacks = new Callbacks();
		client.deleteManagedInstance("delete-2", callbacks.deletion);
		assertEquals("deleted delete-2", callbacks.next());
		assertNull(client.getManagedInstance("delete-2", true));

		ManagedServiceInstance instance = client.createManagedInstance("delete-3");
		client.deleteServiceInstance(instance.getServiceInstance());
		assertNull(client.getManagedInstance("delete-3", true));
		assertNull(client.getFromInstanceCache("delete-3"));
	}

	@Test
	public void renameSwapAndMigrateAreNotSupported() {
		assertThrows(ImClientException.class, () -> client.renameId("a", "b"));
		assertThrows(ImClientException.class, () -> client.swapId("a", "b"));
		assertThrows(ImClientException.class, () -> client.migrateManagedInstance("a", "container-1"));
	}
}
