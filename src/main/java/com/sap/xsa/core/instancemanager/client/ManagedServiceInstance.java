package com.sap.xsa.core.instancemanager.client;

import java.util.List;
import java.util.Map;

/**
 * An interface of an managed service instance. Defines the properties of an manged service instance.
 */
public interface ManagedServiceInstance {

	/**
	 * Get the managed service instance id This is the id which identifies a
	 * managed service instance.
	 * 
	 * @return The instance id as string.
	 */
	String getId();

	/**
	 * Get the status of the managed service instance.
	 * @return State of the operation for state of a managed service instance.
	 * @see OperationStatus
	 */
	OperationStatus getStatus();

	/**
	 * Get the migration status of the managed service instance.
	 * 
	 * @return Status of the migration into a Service Manager container.
	 * @see MigrationStatus
	 * @deprecated use {@link #getSource()}}
	 */
	@Deprecated
	MigrationStatus getMigrationStatus();

	/**
	 * Get the source from which the managed service instance was created.
	 * 
	 * @return The source of the managed service instance.
	 * @see ManagedServiceInstanceSource
	 * @deprecated
	 */
	@Deprecated
	ManagedServiceInstanceSource getSource();

	/**
	 * time in milliseconds after 1970-01-01 00:00:00.0 UTC
	 * 
	 * @return timestamp information (last change of the service instance state)
	 */
	long getUpdatedOnTimestamp();

	/**
	 * Get the service label displayed in marketplace.
	 * 
	 * @return The name of the service label, e.g. jobscheduling.
	 */
	String getLabel();

	/**
	 * Get the plan, used for the creation of the managed service instance.
	 * 
	 * @return The plan-name used for the creation.
	 */
	String getPlan();

	/**
	 * Get the tags defined for the service instance.
	 * @return List of tags as {@link String}
	 */
	List<String> getTags();

	/**
	 * Get the credentials of the managed service instance.
	 * 
	 * @return All the credentials found for this managed service instance.
	 * @deprecated Use {@link #getBinding()}.getCredentials() instead.
	 */
	@Deprecated
	Map<String, Object> getCredentials();

	/**
	 * Get all bindings of this managed service instance.
	 * 
	 * @return {@link ServiceBinding}s bound to this service instance
	 */
	List<ServiceBinding> getBindings();

	/**
	 * Get binding defined to the service instance
	 * 
	 * @return last created {@link ServiceBinding}
	 */
	ServiceBinding getBinding();

	/**
	 * Get last created service defined to the SM-Instance
	 * 
	 * @return last created {@link SMServiceInstance}
	 */
	SMServiceInstance getServiceInstance();

	/**
	 * @return detailed errors to failed {@link LastOperation} 
	 */
	String getFailedMessage();

	/**
	 * time in milliseconds after 1970-01-01 00:00:00.0 UTC
	 * 
	 * @return timestamp information about the last bindings update (when the binding with the highest timestamp was created)
	 */
	long getBindingCreatedOnTimestamp();

	/**
	 * Get the definition parameters provided for the last provisioning request.
	 * 
	 * @return {@link Map} with definitions as entries
	 */
	@Deprecated
	Map<String, Object> getProvisioningParameters();

	/**
	 * Get the binding parameters provided for the last binding request.
	 * 
	 * @return {@link Map} with bindings as entries
	 */
	@Deprecated
	Map<String, Object> getBindingParameters();

	/**
	 * Get a list of all service instances of this managed service instance.
	 * 
	 * @return all {@link SMServiceInstance}s bound to this {@link ManagedServiceInstance}.
	 */
	List<SMServiceInstance> getServiceInstances();

}
