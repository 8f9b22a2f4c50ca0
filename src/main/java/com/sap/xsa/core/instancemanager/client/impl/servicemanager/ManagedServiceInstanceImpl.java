/*
 * A managed service instance built from Service Manager service instances and bindings by
 * ServiceManagerClientImpl: it holds the chosen binding's credentials and timestamps, all bindings
 * and service instances of the tenant, and the status computed from the binding.
 */
package com.sap.xsa.core.instancemanager.client.impl.servicemanager;

import com.sap.xsa.core.instancemanager.client.ManagedServiceInstance;
import com.sap.xsa.core.instancemanager.client.ManagedServiceInstanceSource;
import com.sap.xsa.core.instancemanager.client.MigrationStatus;
import com.sap.xsa.core.instancemanager.client.OperationStatus;
import com.sap.xsa.core.instancemanager.client.SMServiceInstance;
import com.sap.xsa.core.instancemanager.client.ServiceBinding;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Unlike the JSON-read Instance Manager form, every field here is filled through setters by the
 * caller, while the source, the migration status and both parameter getters return fixed values.
 */
public class ManagedServiceInstanceImpl implements ManagedServiceInstance {

	private String id;
	/**
	 * Null until setOperationStatus is called.
	 */
	private OperationStatus status;
	/**
	 * Both timestamps stay 0 until their setters run.
	 */
	private long updatedOnTimestamp;
	private long bindingCreatedOnTimestamp;
	private String label;
	private String plan;
	private List<String> tags;
	private Map<String, Object> credentials;
	/**
	 * All bindings of the tenant; the single chosen one, whose credentials are held, is kept apart
	 * in binding.
	 */
	private List<ServiceBinding> bindings;
	private ServiceBinding binding;
	private List<SMServiceInstance> serviceInstances;
	/**
	 * The single service instance, kept apart from the full list in serviceInstances.
	 */
	private SMServiceInstance serviceInstance;
	private String failedMessage;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public OperationStatus getStatus() {
		return status;
	}

	public void setOperationStatus(OperationStatus status) {
		this.status = status;
	}

	/**
	 * An instance of the Service Manager was created in a Service Manager container.
	 */
	@Override
	public MigrationStatus getMigrationStatus() {
		// Fixed value, independent of any field.
		return MigrationStatus.MIGRATION_SUCCEEDED;
	}

	@Override
	public ManagedServiceInstanceSource getSource() {
		return ManagedServiceInstanceSource.SERVICE_MANAGER;
	}

	@Override
	public long getUpdatedOnTimestamp() {
		return updatedOnTimestamp;
	}

	public void setUpdatedOnTimestamp(long updatedOnTimestamp) {
		this.updatedOnTimestamp = updatedOnTimestamp;
	}

	@Override
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public String getPlan() {
		return plan;
	}

	public void setPlan(String plan) {
		this.plan = plan;
	}

	@Override
	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	@Override
	public Map<String, Object> getCredentials() {
		return credentials;
	}

	public void setCredentials(Map<String, Object> credentials) {
		this.credentials = credentials;
	}

	@Override
	public List<ServiceBinding> getBindings() {
		return bindings;
	}

	public void setBindings(List<? extends ServiceBinding> bindings) {
		// Copying lets a list of any ServiceBinding subtype be stored as List<ServiceBinding> and
		// detaches it from the caller's list; a null argument throws NullPointerException.
		// getBindings hands out this copy itself, so changes to the returned list change this
		// object.
		this.bindings = new ArrayList<>(bindings);
	}

	@Override
	public ServiceBinding getBinding() {
		return binding;
	}

	public void setBinding(ServiceBinding binding) {
		this.binding = binding;
	}

	@Override
	public List<SMServiceInstance> getServiceInstances() {
		return serviceInstances;
	}

	public void setServiceInstances(List<? extends SMServiceInstance> serviceInstances) {
		// Same copy as in setBindings, with the same NullPointerException on null.
		this.serviceInstances = new ArrayList<>(serviceInstances);
	}

	@Override
	public SMServiceInstance getServiceInstance() {
		return serviceInstance;
	}

	public void setServiceInstance(SMServiceInstance serviceInstance) {
		this.serviceInstance = serviceInstance;
	}

	@Override
	public String getFailedMessage() {
		return failedMessage;
	}

	public void setFailedMessage(String failedMessage) {
		this.failedMessage = failedMessage;
	}

	@Override
	public long getBindingCreatedOnTimestamp() {
		return bindingCreatedOnTimestamp;
	}

	public void setBindingCreatedOnTimestamp(long bindingCreatedOnTimestamp) {
		this.bindingCreatedOnTimestamp = bindingCreatedOnTimestamp;
	}

	/**
	 * Provisioning parameters are not read back from the Service Manager: always null.
	 */
	@Override
	public Map<String, Object> getProvisioningParameters() {
		return null;
	}

	/**
	 * Binding parameters are not read back from the Service Manager: always null.
	 */
	@Override
	public Map<String, Object> getBindingParameters() {
		return null;
	}
}
