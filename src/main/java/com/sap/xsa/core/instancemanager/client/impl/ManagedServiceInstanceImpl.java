/*
 * A managed service instance as the Instance Manager returns it. Gson reads it from this JSON
 * wire form, one object per instance (a JSON array of them for the list):
 *
 * {"id": "tenant-1", "status": "CREATION_SUCCEEDED", "migration_status": "NOT_YET_MIGRATED",
 *  "updated_on": 1700000000000, "binding_created_on": 1700000000000,
 *  "credentials": {"driver": "...", "url": "jdbc:...", "user": "...", "password": "..."},
 *  "label": "hana", "plan": "hdi-shared", "tags": ["hana"], "failed_message": null,
 *  "provisioning_parameters": {...}, "binding_parameters": {...}}
 *
 * status and migration_status are the constant names of OperationStatus and MigrationStatus; the
 * two timestamps are milliseconds since 1970-01-01 00:00:00.0 UTC.
 */
package com.sap.xsa.core.instancemanager.client.impl;

import com.google.gson.annotations.SerializedName;
import com.sap.xsa.core.instancemanager.client.ManagedServiceInstance;
import com.sap.xsa.core.instancemanager.client.ManagedServiceInstanceSource;
import com.sap.xsa.core.instancemanager.client.MigrationStatus;
import com.sap.xsa.core.instancemanager.client.OperationStatus;
import com.sap.xsa.core.instancemanager.client.SMServiceInstance;
import com.sap.xsa.core.instancemanager.client.ServiceBinding;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ManagedServiceInstanceImpl implements ManagedServiceInstance {

	@SerializedName("id") private String id;
	@SerializedName("status") private OperationStatus status;
	@SerializedName("migration_status") private MigrationStatus migrationStatus;
	@SerializedName("updated_on") private long updatedOn;
	@SerializedName("binding_created_on") private long bindingCreatedOn;
	@SerializedName("credentials") private Map<String, Object> credentials;
	@SerializedName("label") private String label;
	@SerializedName("plan") private String plan;
	@SerializedName("tags") private List<String> tags;
	@SerializedName("failed_message") private String failedMessage;
	@SerializedName("provisioning_parameters") private Map<String, Object> provisioningParameters;
	@SerializedName("binding_parameters") private Map<String, Object> bindingParameters;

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

	@Override
	public MigrationStatus getMigrationStatus() {
		return migrationStatus;
	}

	@Override
	public ManagedServiceInstanceSource getSource() {
		return ManagedServiceInstanceSource.INSTANCE_MANAGER;
	}

	@Override
	public long getUpdatedOnTimestamp() {
		return updatedOn;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public String getPlan() {
		return plan;
	}

	@Override
	public List<String> getTags() {
		return tags;
	}

	@Override
	public Map<String, Object> getCredentials() {
		return credentials;
	}

	/**
	 * The Instance Manager has no Service Manager bindings: always empty.
	 */
	@Override
	public List<ServiceBinding> getBindings() {
		return Collections.emptyList();
	}

	@Override
	public ServiceBinding getBinding() {
		return null;
	}

	@Override
	public SMServiceInstance getServiceInstance() {
		return null;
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
		return bindingCreatedOn;
	}

	@Override
	public Map<String, Object> getProvisioningParameters() {
		return provisioningParameters;
	}

	@Override
	public Map<String, Object> getBindingParameters() {
		return bindingParameters;
	}

	/**
	 * The Instance Manager has no Service Manager service instances: always empty.
	 */
	@Override
	public List<SMServiceInstance> getServiceInstances() {
		return Collections.emptyList();
	}
}
