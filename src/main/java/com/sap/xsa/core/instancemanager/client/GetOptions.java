/*
 * Mutable set of options handed to the getManagedInstance and getManagedInstances calls of
 * InstanceManagerClient, MigrationClient and ServiceManagerClient. A caller creates it with the
 * default constructor, sets the options it needs and passes it on. The three booleans default to
 * false and bindingParameters defaults to null, so an untouched instance requests plain behaviour.
 * The class only stores values; it checks no combination of them.
 */
package com.sap.xsa.core.instancemanager.client;

import java.util.Map;

/**
 * A class for multiple combinable optional parameters for
 * {@link InstanceManagerClient#getManagedInstance(String, GetOptions)}
 * and for {@link InstanceManagerClient#getManagedInstances(GetOptions)}.
 * Enables by option combination to combine multiple options combinations
 * at the same time if needed.
 * The combinabilty of the options is dependent on the Instance Manager
 * used.
 * @see MigrationClient#getManagedInstance(String, boolean, GetOptions)
 * @see MigrationClient#getManagedInstances(boolean, GetOptions)
 * @see ServiceManagerClient#getManagedInstance(String, GetOptions)
 * @see ServiceManagerClient#getManagedInstances(GetOptions)
 */
public class GetOptions {

	/**
	 * A flag to say if {@link InstanceManagerClient#getManagedInstance(String)} or {@link InstanceManagerClient#getManagedInstances()}
	 * should return cache values.
	 */
	private boolean forceCacheUpdate;
	/**
	 * A flag to say if to create a new binding, in addition to the current one,
	 * if a {@link ManagedServiceInstance} already has an existing binding.
	 * Multiple bindings are allowed by Service Manager
	 */
	private boolean createBindingIfMissing;
	/**
	 * A flag (used by SM-client only) to say if instance cache should be written back to SMb.
	 */
	private boolean pureCacheAccess;
	/**
	 * Stored and returned by reference without copying. Changes the caller makes to the map after
	 * setBindingParameters are therefore seen by every later reader. It is null when never set.
	 */
	private Map<String, Object> bindingParameters;
		
	/**
	 * @return true, if calls to get fill the Instance Manager cache
	 */
	public boolean isPureCacheAccess() {
		return this.pureCacheAccess;
	}
	/**
	 * @return true, if a new binding should be created
	 */
	public boolean isCreateBindingIfMissing() {
		return createBindingIfMissing;
	}
	/**
	 * Change the {@link InstanceManagerClient} to create a new binding in addition to a exiting one. Only used by SM-client
	 * @param createBinding
	 */
	public void setCreateBindingIfMissing(boolean createBinding) {
		this.createBindingIfMissing = createBinding;
	}
	
	/**
	 * False unless setForceCacheUpdate(true) was called. MigrationClient's getters take a separate
	 * boolean forceCacheUpdate parameter alongside a GetOptions, so the same choice can reach them
	 * by two routes.
	 */
	public boolean isForceCacheUpdate() {
		return forceCacheUpdate;
	}
	public void setForceCacheUpdate(boolean forceCacheUpdate) {
		this.forceCacheUpdate = forceCacheUpdate;
	}
	public Map<String, Object> getBindingParameters() {
		return bindingParameters;
	}
	public void setBindingParameters(Map<String, Object> bindingParameters) {
		this.bindingParameters = bindingParameters;
	}

	/**
	 * @param pureCacheAccess the pureCacheAccess to set
	 */
	public void setPureCacheAccess(boolean pureCacheAccess) {
		this.pureCacheAccess = pureCacheAccess;
	}
}
