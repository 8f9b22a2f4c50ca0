package com.sap.xsa.core.instancemanager.client;

import java.util.List;

/**
 * A central interface for creating, retrieving and deleting Managed Instances, 
 * service instances and bindings. It provides a request mechanism for synchronous
 * and asynchronous calls, a cache (optional), runs a background sync
 * (optional), preserves ids from older versions of the API and most importantly
 * enables to write code for multiple Instance Manager instances without code changes.
 */
@Deprecated
public interface InstanceManagerClient {
	/**
	 * Clear the InstanceManagerClient's cache.
	 */
	void clearCache();
	
	/**
	 * Get a managed service instance out of the Instance Manager client from the cache.
	 * 
	 * @param managedServiceInstanceId The id of the managed service instance to retrieve from the cache
	 * @return The ManagedServiceInstance.
	 */
	ManagedServiceInstance getFromInstanceCache(String managedServiceInstanceId);
	
	/**
	 * Check if Instance Manager is online.
	 * 
	 * @return true, if Instance Manager reports
	 */
	boolean isInstanceManagerAlive();
	
	/**
	 * Get the version of this Instance Manager instance.
	 * 
	 * @return The version of the Instance Manager API.
	 * @throws ImClientException
	 */
	@Deprecated
	Version getInstanceManagerVersion() throws ImClientException;
	
	/**
	 * Get the version of this client library instance.
	 * 
	 * @return The version of the InstanceManagerClient.
	 * @throws ImClientException
	 */
	@Deprecated
	Version getClientLibVersion() throws ImClientException;
	
	/**
	 * Get a managed service instance out of the Instance Manager client together with the service instance.
	 * @param managedServiceInstanceId The ID of the managed service instance to get.
	 * @param forceCacheUpdate If true, this method will wait until the local cache is updated. Otherwise, the result might be outdated.
	 * @return The ManagedServiceInstance.
	 * @throws ImClientException
	 */
	ManagedServiceInstance getManagedInstance(String managedServiceInstanceId, boolean forceCacheUpdate) throws ImClientException;

	/**
	 * Get a managed service instance out of the Instance Manager client together with the service instance
	 * a conveniency method for getting the service manager id only,
	 * forceCacheUpdate is presumed false.
	 * 
	 * @param managedServiceInstanceId The id of the managed service instance to get
	 * @return The ManagedServiceInstance.
	 * @throws ImClientException
	 */
	ManagedServiceInstance getManagedInstance(String managedServiceInstanceId) throws ImClientException;

	/**
	 * Get a managed service instance out of the Instance Manager client together with the service instance.
	 * @param managedServiceInstanceId The ID of the managed service instance to get.
	 * @param options to specify how the result should be calculated
	 * @return The ManagedServiceInstance.
	 * @throws ImClientException
	 * @see GetOptions
	 */
	ManagedServiceInstance getManagedInstance(String managedServiceInstanceId, GetOptions options) throws ImClientException;

	/**
	 * Get a list of Managed Instances from the Instance Manager, together with the service instance.
	 * This is a convenience method, forceCacheUpdate is presumed false.
	 * 
	 * @return A list of ManagedServiceInstances.
	 * @throws ImClientException
	 */
	List<ManagedServiceInstance> getManagedInstances() throws ImClientException;

	/**
	 * Get a list of Managed Instances from the Instance Manager reading the service instances.
	 * @param options to enable result of concatenated writing back of service instance data together with bindings
	 * @return A list of ManagedInstances together with their service instances.
	 * @throws ImClientException
	 */
	List<ManagedServiceInstance> getManagedInstances(GetOptions options) throws ImClientException;

	/**
	 * An Update on a managed service which holds another id will be handled as rename.
	 * Migrate the managed service with the oldId to newId. Session information will be
	 * preserved.
	 * 
	 * @param oldId
	 *            The old id of the managed service instance.
	 * @param newId
	 *            The new id of the managed service instance.
	 * @throws ImClientException
	 */
	@Deprecated
	void renameId(String oldId, String newId) throws ImClientException;

	/**
	 * Swap the managed service instance referenced by firstId with the managed service instance referenced by secondId.
	 * Here, both service instances are required to already exist in the Instance Manager before calling swapId.
	 * firstId and/or secondId might be set to null e.g. in order to "delete" a managed service instance.
	 * As oppose to renameId, sessions will not be preserved.
	 *
	 * @param firstId id of the first managed service instance
	 * @param secondId id of the second managed service instance
	 * @throws ImClientException
	 */
	@Deprecated
	void swapId(String firstId, String secondId) throws ImClientException;

	/**
	 * Create a Managed Instance with the managed service instance id given.
	 * This is the same method as createManagedInstance, but only defers in
	 * ImClientTImeoutException instead of ImClientOpertionException if creation
	 * times out in the Instance Manager.
	 * 
	 * @param managedServiceInstanceId The desired id of the new managed service instance.
	 * @param creationOptions Optional parameters for the creation of managed service instances.
 	 * @param timeout	Retry timeout for detecting the new service instance
	 * @return The created managed service instance.
	 * @throws ImClientException
	 * @throws ImClientOperationException
	 *             when the creation of a managed service instance fails at Instance Manager
	 * @throws ImClientTimeoutException
	 *             when the creation is not detectable by the Instance Manager
	 * @see InstanceCreationOptions
	 */
	ManagedServiceInstance createManagedInstance(String managedServiceInstanceId, InstanceCreationOptions creationOptions, int timeout)
			throws ImClientException, ImClientOperationException, ImClientTimeoutException;

	/**
	 * Create a Managed Instance with the managed service instance id given.
	 * @param managedServiceInstanceId The desired id of the new managed service instance.
	 * @param creationOptions Optional parameters for the creation of managed service instances.
	 * @return The created managed service instance.
	 * @throws ImClientException
	 * @throws ImClientOperationException
	 *             when the creation of a managed service instance fails at Instance Manager
	 * @see InstanceCreationOptions
	 * 
	 */
	ManagedServiceInstance createManagedInstance(String managedServiceInstanceId, InstanceCreationOptions creationOptions) throws ImClientException, ImClientOperationException;

	/**
	 * Create a Managed Instance with the managed service instance id given.
	 * 
	 * @param managedServiceInstanceId The desired id of the new managed service instance.
	 * @return The created managed service instance.
	 * @throws ImClientException
	 * @throws ImClientOperationException
	 *             when the creation of a managed service instance fails at Instance Manager
	 */
	ManagedServiceInstance createManagedInstance(String managedServiceInstanceId)
			throws ImClientException, ImClientOperationException;

	/**
	 * This is the same method as deleteManagedInstance, but only defers in
	 * ImClientTImeoutException instead of ImClientOpertionException if deletion
	 * times out in the Instance Manager.
	 * 
	 * @param managedServiceInstanceId
	 *            id of the managed service instance to delete
	 * @param retryTimeout
	 *            Retry timeout for detecting the deleted service instance
	 * @throws ImClientException
	 * @throws ImClientOperationException
	 *             in case of an exception at the Instance Manager side
	 * @throws ImClientTimeoutException
	 *             in case of a deletion timeout in the Instance Manager
	 * 
	 * @deprecated Use {@link #deleteManagedInstance(String)} instead
	 */
	@Deprecated
	void deleteManagedInstance(String managedServiceInstanceId, int retryTimeout) throws ImClientException, ImClientOperationException, ImClientTimeoutException;

	/**
	 * Delete the managed service instance with id managedServiceInstanceId
	 * @param managedServiceInstanceId id of the managed service instance to delete
	 * @throws ImClientException
	 * @throws ImClientOperationException in case of an exception at the Instance Manager side
	 * 
	 */
	void deleteManagedInstance(String managedServiceInstanceId) throws ImClientException, ImClientOperationException;

    /**
     * This method deletes bindings of the service instance - mostly for usage after @delete.
     * @param managedServiceInstanceId id of the managed service instance to delete
     * @param keepLastValidBindings indicator to keep the last valid credentials
     *
     * @see #deleteBindings(String, DeleteOptions)
     */
    void deleteBindings(String managedServiceInstanceId, boolean keepLastValidBindings) throws ImClientException;

    /**
	 * This method deletes bindings of the service instance - mostly for usage after @delete.
	 * @param managedServiceInstanceId id of the managed service instance to delete
	 * @param options Credential options in order to keep the last used binding credentials.
	 * 
	 * @see DeleteOptions
	 */
	void deleteBindings(String managedServiceInstanceId, DeleteOptions options) throws ImClientException;
	
	/**
	 * Create a Managed Instance with the managed service instance id given.
	 * The execution will be terminated after timeout from within an extra thread.
	 * If the timeout has been successfully set to a value greater than 0, the
	 * {@link InstanceManagerClient.CreationCallback#onCreationTimeoutExceeded(String)}
	 * will return {@code managedServiceInstanceId} if the timeout is exceeded
	 * until the service instance is created successfully.
	 *
	 * @param managedServiceInstanceId The desired id of the new Managed Instance
	 * @param callback A InstanceManagerClient.CreationCallback to deal with error, success and timeout situations
	 * @param creationOptions Optional parameters for the creation of managed service instances.
	 * @param timeout	Retry timeout for detecting the new created service instance
	 * 
	 * @throws ImClientException
	 * 
	 * @deprecated Use {@link #createManagedInstance(String, CreationCallback, InstanceCreationOptions)} instead
	 */
	@Deprecated
	void createManagedInstance(String managedServiceInstanceId, CreationCallback callback, InstanceCreationOptions creationOptions, int timeout)
			throws ImClientException;

	/**
	 * Create a Managed Instance with the managed service instance id given.
	 * 
	 * @param managedServiceInstanceId The desired id of the new Managed Instance
	 * @param callback A InstanceManagerClient.CreationCallback to deal with error and success situations
	 * @param creationOptions Optional parameters for the creation of managed service instances.
	 * 
	 * @throws ImClientException
	 * 
	 * @see InstanceCreationOptions
	 * 
	 */
	void createManagedInstance(String managedServiceInstanceId, CreationCallback callback, InstanceCreationOptions creationOptions)
			throws ImClientException;
	
	/**
	 * Create a Managed Instance with the managed service instance id given.
	 * 
	 * @param managedServiceInstanceId The desired id of the new Managed Instance
	 * @param callback A InstanceManagerClient.CreationCallback to deal with error and success situations
	 * 
	 * @throws ImClientException
	 */
	void createManagedInstance(String managedServiceInstanceId, CreationCallback callback)
			throws ImClientException;

	/**
	 * Delete the Managed Instance with the managed service instance id given.
	 * @param managedServiceInstanceId The id of the managed service instance to delete
	 * @param callback A InstanceManagerClient.DeletionCallback to deal with error and success situations
	 * @param timeout Time to monitor the deletion process.
	 * 
	 * @throws ImClientException
	 */
	@Deprecated
	void deleteManagedInstance(String managedServiceInstanceId, DeletionCallback callback, int timeout) throws ImClientException;
	
	/**
	 * Delete the Managed Instance with the managed service instance id given.
	 * @param managedServiceInstanceId The id of the managed service instance to delete
	 * @param callback A InstanceManagerClient.DeletionCallback to deal with error and success situations
	 * 
	 * @throws ImClientException
	 */
	void deleteManagedInstance(String managedServiceInstanceId, DeletionCallback callback) throws ImClientException;

	/**
	 * Rebind a managed service instance.
	 * @param managedServiceInstanceId The id of the managed service instance to rebind
	 * @param rebindOptions options for the rebind
	 * 
	 * @throws ImClientException
	 * 
	 * @see RebindOptions
	 */
	void rebindManagedInstance(String managedServiceInstanceId, RebindOptions rebindOptions) throws ImClientException;

	/**
	 * rebind a managed service instance
	 * @param managedServiceInstanceId the id of the managed service instance which needs a rebinding
	 * 
	 * @throws ImClientException
	 *
	 */
	void rebindManagedInstance(String managedServiceInstanceId) throws ImClientException;

	/**
	 * migrate a managed service instance to target, 
	 * @param oldId
	 * @param newId
	 * @return the migrated managed service instance
	 * 
	 * @throws ImClientException
	 *
	 */
	@Deprecated
	ManagedServiceInstance migrateManagedInstance(String oldId, String newId) throws ImClientException;
	
	/**
	 * Interface for callbacks on deletion of a managed service instance.
	 */
	abstract class DeletionCallback {
		/**
		 * Can be implemented by the client. Called on successful deletion of a managed service instance.
		 * @param managedServiceInstanceId The {@link ManagedServiceInstance}s ID
		 */
		public abstract void onDeletionSuccess(String managedServiceInstanceId);
		/**
		 * Can be implemented by the client. Called if deletion process fails.
		 * @param managedServiceInstanceId The id of the managed service instance which fails with deletion
		 * @param errorDescription Details about occurred error.
		 */
		public abstract void onDeletionError(String managedServiceInstanceId, String errorDescription);
		
		/**
		 * Can be implemented by the client. Called when a service instance deletion process takes longer than previously set timeout.
		 * @param managedServiceInstanceId The id of the managed service instance which causes timeout exceed at Instance Manager side.
		 */
		public void onDeletionTimeoutExceeded(String managedServiceInstanceId){

		}
	}
	
	/**
	 * Interface for callbacks on creation of a managed service instance.
	 */
	abstract class CreationCallback {
		/**
		 * Can be implemented by the client. Called if creation process succeed with the created managed service instance.
		 * @param managedInstance The created managed service instance
		 */
		public abstract void onCreationSuccess(ManagedServiceInstance managedInstance);
		/**
		 * Can be implemented by the client. Called if creation process fails.
		 * @param managedServiceInstanceId The id of the managed service instance which fails at creation
		 * @param errorDescription Details about occurred error.
		 */
		public abstract void onCreationError(String managedServiceInstanceId, String errorDescription);
		/**
		 * Can be implemented by the client. Called when a service instance creation process takes longer than previously set timeout.
		 * @param managedServiceInstanceId
		 */
		@Deprecated
		public void onCreationTimeoutExceeded(String managedServiceInstanceId){
		}
	}
	
}
