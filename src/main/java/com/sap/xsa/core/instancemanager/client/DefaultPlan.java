/*
 * Holds a service offering name and a service plan name as one pair, as returned by
 * ServiceManagerClient.getDefaultManagedServicePlan. Both fields are public, so callers can read
 * and overwrite them directly without going through the getters.
 */
package com.sap.xsa.core.instancemanager.client;

@SuppressWarnings("javadoc")
public class DefaultPlan {
	public String servicePlanName;
	public String serviceOfferingName;

	/**
	 * @param serviceOfferingName the service offering
	 * @param servicePlanName the service plan
	 */
	public DefaultPlan(String serviceOfferingName, String servicePlanName) {
		// The constructor takes the offering first and the plan second, the reverse of the field
		// declaration order.
		this.serviceOfferingName = serviceOfferingName;
		this.servicePlanName = servicePlanName;
	}
	
	/**
	 * @return the service plan name
	 */
	public String getServicePlanName() {
		return this.servicePlanName;
	}

	/**
	 * @return the service offering name
	 */
	public String getServiceOfferingName() {
		return this.serviceOfferingName;
	}
}
