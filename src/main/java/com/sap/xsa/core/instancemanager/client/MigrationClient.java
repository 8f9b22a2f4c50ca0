package com.sap.xsa.core.instancemanager.client;

import java.util.List;

/**
 * This interface defines some methods specific to the process of migrating from the
 * Instance Manager to the Service Manager. It extends the InstanceManagerClient interface.
 * Update on a managed service which holds another id will be handled as rename.
 * To mark a container as migrated into a Service Manager container is also done via update on name with mark.
 */
@Deprecated
public interface MigrationClient extends InstanceManagerClient {

	/**
	 * Get a managed service instance by its ID from the Instance Manager client.
	 * The forceCacheUpdate will specify, if the result will be fresh from the BindingCache or fetched from the v1-BIM/cache.
	 * @param forceCacheUpdate If true this call will be delayed until the local cache has the fresh data
	 * @param options to specify how the result should be calculated
	 * @return The managed service instance found for the given id otherwise null.
	 * @throws ImClientException
	 * @see GetOptions
	 */
	ManagedServiceInstance getManagedInstance(String managedServiceInstanceId, boolean forceCacheUpdate, GetOptions options)
			throws ImClientException;

	/**
	 * Get a list of Managed Instances from the Instance Manager.
	 * @param forceCacheUpdate If true this call will be delayed until the local cache has the fresh data
	 * @param options to specify how the result should be calculated
	 * @return A list of ManagedInstances.
	 * @throws ImClientException
	 * @see GetOptions
	 */
	List<ManagedServiceInstance> getManagedInstances(boolean forceCacheUpdate, GetOptions options) throws ImClientException;

	/**
	 * Migrate a managed service instance from v2-bim to v3-bim.
	 * @param managedServiceInstanceId The id of the managed serice instance to migrate
	 * @return The migrated managed service instance.
	 * @throws ImClientException
	 */
	ManagedServiceInstance migrateManagedInstance(String managedServiceInstanceId) throws ImClientException;
}
