/*
 * Read-only view of one binding of a managed service instance, as returned by
 * ManagedServiceInstance.getBinding and getBindings. It holds the binding's credentials, labels
 * and last operation, and points back to its service instance by ID.
 */
package com.sap.xsa.core.instancemanager.client;

import java.time.ZonedDateTime;
import java.util.Map;

/**
 * This interface represents a binding of an SM-client and its properties. 
 * A binding holds the credential GUID and the status of the bindings corresponding to the managed service instance.
 */

public interface ServiceBinding {

	/**
	 * @return ID of this binding
	 */
	public String getId();

	/**
	 * @return true if operation is finished
	 */
	public boolean isReady();

	/**
	 * @return time of creation of binding
	 */
	public ZonedDateTime getCreatedAt();

	/**
	 * @return time of last known update modification of binding
	 */
	public ZonedDateTime getUpdatedAt();
	
	/**
	 * @return the credentials as map
	 */
	public Map<String, Object> getCredentials();
	
	/**
	 * @return map with labels and values
	 */
	public Map<String, String[]> getLabels();

	/**
	 * ID of the owning service instance, comparable with SMServiceInstance.getId.
	 */
	public String getServiceInstanceId();
	
	public LastOperation getLastOperation();
}
