/*
 * Mutable options for creating a managed service instance: the parameters for provisioning the
 * service instance and for creating its binding. Both default to null, which sends none.
 */
package com.sap.xsa.core.instancemanager.client;

import java.util.Map;

public class InstanceCreationOptions {

	private Map<String, Object> provisioningParameters;
	private Map<String, Object> bindingParameters;

	public Map<String, Object> getProvisioningParameters() {
		return provisioningParameters;
	}
	public void setProvisioningParameters(Map<String, Object> provisioningParameters) {
		this.provisioningParameters = provisioningParameters;
	}
	public Map<String, Object> getBindingParameters() {
		return bindingParameters;
	}
	public void setBindingParameters(Map<String, Object> bindingParameters) {
		this.bindingParameters = bindingParameters;
	}
}
