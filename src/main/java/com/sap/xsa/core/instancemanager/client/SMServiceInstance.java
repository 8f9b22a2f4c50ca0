/*
 * Read-only view of one service instance behind a managed service instance, as listed by
 * ManagedServiceInstance.getServiceInstances and passed to
 * ServiceManagerClient.deleteServiceInstance. Its LastOperation shows whether an operation on it
 * is finished.
 */
package com.sap.xsa.core.instancemanager.client;

import java.time.ZonedDateTime;
import java.util.Map;

public interface SMServiceInstance {

  	/**
	 * @return the service instance GUID
	 */
	public String getId();
    
	/**
	 * @return creation date
	 */
	public ZonedDateTime getCreatedAt();
    
	/**
	 * @return last modification date
	 */
	public ZonedDateTime getUpdatedAt();
    
	/**
	 * @return true is marked as usable
	 */
	public boolean isUsable();

	/**
	 * @return true if operation is finished
	 */
	public boolean isReady();
    
	/**
	 * @return map with labels and values
	 */
	public Map<String, String[]> getLabels();
	
	/**
	 * @return detail Information about the last asynchronous operation.
	 */
	public LastOperation getLastOperation();
	
	/**
	 * @return the plan id
	 */
	public String getServicePlanId();
	
}
