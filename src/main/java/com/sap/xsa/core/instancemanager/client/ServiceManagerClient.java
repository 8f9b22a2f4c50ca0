/*
 * Extends InstanceManagerClient with calls specific to Service Manager. A caller can set a default
 * offering and plan, either globally or per data center, for createManagedInstance(String) to use
 * when no plan is given. getDefaultManagedServicePlan returns the global pair as a DefaultPlan,
 * and updateManagedInstance moves an instance onto the default plan unless it was created with a
 * custom one. The interface redeclares the GetOptions getters so that an unknown ID yields null
 * and listing fetches no bindings. It also adds deletion of single bindings and service instances,
 * and rebinding by instance object.
 */
package com.sap.xsa.core.instancemanager.client;

import java.util.List;

public interface ServiceManagerClient extends InstanceManagerClient {

	/**
	 * Deprecated Method. Should not be used anymore
	 * 
	 * Set the <b>global</b> default plan to be used in case no service plan is
	 * provided by {@link InstanceManagerClient#createManagedInstance(String) }. The
	 * plan will be used for all {@code dataCenters}.
	 * 
	 * @param serviceOfferingName
	 * @param servicePlanName
	 * @throws ImClientException
	 */
	@Deprecated
	void setDefaultManagedServicePlan(String serviceOfferingName, String servicePlanName) throws ImClientException;

	/**
	 * Returns the default plan to be used in case of any data center (see
	 * {@link #setDefaultManagedServicePlan(String, String)}).
	 * 
	 * @return the default plan
	 */
	@Deprecated
	DefaultPlan getDefaultManagedServicePlan();

	/**
	 * Set the default plan to be used in case no service plan is
	 * provided by {@link InstanceManagerClient#createManagedInstance(String) }.
	 * 
	 * @param serviceOfferingName
	 * @param servicePlanName
	 * @param dataCenter
	 * @throws ImClientException
	 */
	@Deprecated
	void setDefaultManagedServicePlanWithDataCenter(String serviceOfferingName, String servicePlanName,
			String dataCenter) throws ImClientException;

	/**
	 * Returns the service instance ID of the SM container service.
	 * 
	 * @return the service instance ID
	 */
	String getServiceInstanceId();

	/**
	 * Update the plan of the {@link ManagedServiceInstance} to the default plan. In
	 * case a custom plan was specified at service instance creation, the same plan
	 * is used for update.
	 * 
	 * @param managedServiceInstanceId
	 * @param updateOptions
	 * @throws ImClientException
	 * @see #getDefaultManagedServicePlan()
	 */
	void updateManagedInstance(String managedServiceInstanceId, UpdateOptions updateOptions) throws ImClientException;

	/**
	 * Get a managed service instance by its ID from the Instance Manager client.
	 * @param managedServiceInstanceId	The ID of the managed service instance to retrieve.
	 * @param options	Additional {@link GetOptions}.
	 * @return	The {@link ManagedServiceInstance} found for the given ID otherwise null
	 * @throws ImClientException	If anything goes wrong during the query
	 */
	@Override
	ManagedServiceInstance getManagedInstance(String managedServiceInstanceId, GetOptions options)
			throws ImClientException;

	/**
	 * Get a list of {@link ManagedServiceInstance}s from the Instance Manager. No binding will be fetched.
	 * @param options	Additional {@link GetOptions}.
	 * @return	A list of found {@link ManagedServiceInstance}
	 * @throws ImClientException	If anything goes wrong during the querying
	 */
	@Override
	List<ManagedServiceInstance> getManagedInstances(GetOptions options) throws ImClientException;

	/**
	 * Removes one binding chosen by its ID, for example a value from ServiceBinding.getId, rather
	 * than every binding of an instance as the inherited deleteBindings does.
	 */
	void deleteBinding(String bindingId) throws ImClientException;

	/**
	 * Delete a {@link SMServiceInstance} bound to a {@link ManagedServiceInstance}
	 * 
	 * @param serviceInstance
	 * @throws ImClientException
	 */
	void deleteServiceInstance(SMServiceInstance serviceInstance) throws ImClientException;

	/**
	 * Rebind a managed service instance with the given options.
	 * 
	 * @param managedServiceInstance managedServiceInstance
	 * @param options                the options to be used for rebinding
	 * @throws ImClientException
	 * 
	 */
	void rebindManagedInstance(ManagedServiceInstance managedServiceInstance, RebindOptions options)
			throws ImClientException;

	/**
	 * Rebinds using the ManagedServiceInstance object already in hand, without RebindOptions; the
	 * String overload inherited from InstanceManagerClient takes the ID instead.
	 */
	void rebindManagedInstance(ManagedServiceInstance managedServiceInstanceId) throws ImClientException;

}
