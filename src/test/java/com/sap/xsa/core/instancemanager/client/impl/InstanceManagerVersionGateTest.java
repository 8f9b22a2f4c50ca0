package com.sap.xsa.core.instancemanager.client.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sap.xsa.core.instancemanager.client.ImClientException;
import com.sap.xsa.core.instancemanager.client.InstanceCreationOptions;
import com.sap.xsa.core.instancemanager.client.InstanceManagerClient;
import com.sap.xsa.core.instancemanager.client.OperationStatus;

import java.util.Collections;
import java.util.Properties;

import org.junit.Test;

import standin.Databases;
import standin.InstanceManagerStandIn;

/**
 * The backend version gates, with an Instance Manager stand-in of version 1.11.0 (the version is
 * cached for the whole JVM, so this class runs in a JVM of its own).
 */
public class InstanceManagerVersionGateTest {

	@Test
	public void renameAndSwapNeedVersion1_12_0() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("im.port", "0");
		settings.setProperty("im.version", "1.11.0");
		Databases databases = new Databases(0);
		InstanceManagerStandIn instanceManager = new InstanceManagerStandIn(settings, databases);
		try {
			InstanceManagerClient client = InstanceManagerClientFactory.getInstances(
					InstanceManagerClientTest.vcap(instanceManager, "guid-1", "im-password")).get(0);
			InstanceCreationOptions options = new InstanceCreationOptions();
			options.setBindingParameters(Collections.singletonMap("role", "admin"));
			assertEquals(OperationStatus.CREATION_SUCCEEDED, client.createManagedInstance("gate-1", options).getStatus());
			assertThrows(ImClientException.class, () -> client.renameId("gate-1", "gate-2"));
			assertThrows(ImClientException.class, () -> client.swapId("gate-1", "gate-2"));
			assertEquals("gate-1", client.getManagedInstance("gate-1", true).getId());
		} finally {
			instanceManager.stop();
			databases.stop();
		}
	}
}
