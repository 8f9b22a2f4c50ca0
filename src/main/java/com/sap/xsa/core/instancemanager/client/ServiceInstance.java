package com.sap.xsa.core.instancemanager.client;

import java.util.List;

/**
 * An interface to store the information of a V2- or V3-Service Instance for later use.
 */
public interface ServiceInstance {

	/**
	 * Get the instance name of a service instance.
	 * 
	 * @return The service instance name as String value.
	 */
	String getInstanceName();

	/**
	 * Get the service name of a service instance from Instance Manager.
	 * 
	 * @return The service name as String value.
	 */
	String getServiceName();

	/**
	 * Get the plan name of a service instance from Instance Manager.
	 * 
	 * @return The plan name as String value.
	 */
	String getPlanName();

	/**
	 * Get the label of a service instance from Instance Manager.
	 * 
	 * @return The label as String value.
	 */
	String getLabel();

	/**
	 * Get the tags of a service instance from Instance Manager.
	 * 
	 * @return The tags as List value.
	 */
	List<String> getTags();
	
}
