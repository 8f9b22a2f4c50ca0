/*
 * Binding record behind the ServiceBinding interface, filled by Gson from snake_case keys or by
 * its setters. The getters hand back the stored maps directly, so a caller that changes
 * credentials or labels changes this object. lastOperation has no setter, so only deserialization
 * sets it.
 */
package com.sap.xsa.core.instancemanager.client.impl.servicemanager.dtos;

import com.google.gson.annotations.SerializedName;
import com.sap.xsa.core.instancemanager.client.ServiceBinding;

import java.time.ZonedDateTime;
import java.util.Map;

public class SMServiceBindingImpl implements ServiceBinding {
	private String id;
	/**
	 * Links the binding to its instance through the JSON key service_instance_id.
	 */
	@SerializedName("service_instance_id")
	private String serviceInstanceId;
	private boolean ready;
	@SerializedName("updated_at")
	private ZonedDateTime updatedAt;
	@SerializedName("created_at")
	private ZonedDateTime createdAt;
	/**
	 * Values are typed Object, so callers must cast each credential entry to its actual type.
	 */
	private Map<String, Object> credentials;
	/**
	 * Each label key maps to an array of values, not a single string.
	 */
	private Map<String, String[]> labels;
	@SerializedName("last_operation")
	private SMOperation lastOperation;

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public boolean isReady() {
		return this.ready;
	}

	@Override
	public ZonedDateTime getUpdatedAt() {
		return this.updatedAt;
	}

	@Override
	public ZonedDateTime getCreatedAt() {
		return this.createdAt;
	}

	@Override
	public Map<String, Object> getCredentials() {
		return this.credentials;
	}

	@Override
	public Map<String, String[]> getLabels() {
		return this.labels;
	}

	@Override
	public String getServiceInstanceId() {
		return this.serviceInstanceId;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public void setUpdatedAt(ZonedDateTime time) {
		this.updatedAt = time;
	}

	public void setCreatedAt(ZonedDateTime time) {
		this.createdAt = time;
	}

	public void setCredentials(Map<String, Object> credentials) {
		this.credentials = credentials;
	}

	public void setLabels(Map<String, String[]> labels) {
		this.labels = labels;
	}

	public void setServiceInstanceId(String serviceInstanceId) {
		this.serviceInstanceId = serviceInstanceId;
	}

	@Override
	public SMOperation getLastOperation() {
		return lastOperation;
	}

}
