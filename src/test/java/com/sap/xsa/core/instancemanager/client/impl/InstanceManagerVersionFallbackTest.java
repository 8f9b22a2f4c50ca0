package com.sap.xsa.core.instancemanager.client.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sap.xsa.core.instancemanager.client.ImClientException;
import com.sap.xsa.core.instancemanager.client.InstanceCreationOptions;
import com.sap.xsa.core.instancemanager.client.InstanceManagerClient;

import java.util.Collections;
import java.util.Properties;

import org.junit.Test;

import standin.Databases;
import standin.InstanceManagerStandIn;

/**
 * An Instance Manager without a version URL counts as 0.0.0 (the version is cached for the whole
 * JVM, so this class runs in a JVM of its own).
 */
public class InstanceManagerVersionFallbackTest {

	@Test
	public void aMissingVersionUrlMeans0_0_0() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("im.port", "0");
		Databases databases = new Databases(0);
		InstanceManagerStandIn instanceManager = new InstanceManagerStandIn(settings, databases);
		try {
			// the version URL derived from this base URL is unknown to the stand-in
			InstanceManagerClient client = InstanceManagerClientFactory.getInstance(
					"http://localhost:" + instanceManager.getPort() + "/v0/guid-1", "im-user", "im-password");
			assertEquals("0.0.0", client.getInstanceManagerVersion().toString());
			InstanceCreationOptions options = new InstanceCreationOptions();
			options.setProvisioningParameters(Collections.singletonMap("size", "small"));
			assertThrows(ImClientException.class, () -> client.createManagedInstance("gate-1", options));
		} finally {
			instanceManager.stop();
			databases.stop();
		}
	}
}
