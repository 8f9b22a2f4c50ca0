/*
 * Mutable options for ServiceManagerClient.updateManagedInstance: the new parameters of the
 * service instance, null for none.
 */
package com.sap.xsa.core.instancemanager.client;

import java.util.Map;

public class UpdateOptions {

	private Map<String, Object> serviceInstanceParameters;

	public Map<String, Object> getServiceInstanceParameters() {
		return serviceInstanceParameters;
	}
	public void setServiceInstanceParameters(Map<String, Object> serviceInstanceParameters) {
		this.serviceInstanceParameters = serviceInstanceParameters;
	}
}
