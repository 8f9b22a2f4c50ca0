/*
 * Service instance record behind the SMServiceInstance interface, filled by Gson through
 * snake_case keys or built with its setters. Every field has a setter, including lastOperation.
 * The getters return the stored labels map and operation object directly.
 */
package com.sap.xsa.core.instancemanager.client.impl.servicemanager.dtos;

import com.google.gson.annotations.SerializedName;
import com.sap.xsa.core.instancemanager.client.SMServiceInstance;

import java.time.ZonedDateTime;
import java.util.Map;

public class SMServiceInstanceImpl implements SMServiceInstance {
	private String id;
	/**
	 * ready and usable are separate flags taken as given; neither getter derives one from the
	 * other or from lastOperation.
	 */
	private boolean ready;
	private boolean usable;
	@SerializedName("created_at")
	private ZonedDateTime createdAt;
	@SerializedName("updated_at")
	private ZonedDateTime updatedAt;
	/**
	 * Each label key maps to an array of strings.
	 */
	private Map<String, String[]> labels;

	/**
	 * Nested operation record, left null when the key is absent.
	 */
	@SerializedName("last_operation")
	private SMOperation lastOperation;
	/**
	 * Plan identifier read from the key service_plan_id and kept as a plain string.
	 */
	@SerializedName("service_plan_id")
	private String servicePlanId;

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public boolean isReady() {
		return this.ready;
	}

	@Override
	public boolean isUsable() {
		return this.usable;
	}

	@Override
	public ZonedDateTime getCreatedAt() {
		return this.createdAt;
	}

	@Override
	public Map<String, String[]> getLabels() {
		return this.labels;
	}

	@Override
	public SMOperation getLastOperation() {
		return this.lastOperation;
	}

	@Override
	public String getServicePlanId() {
		return this.servicePlanId;
	}

	@Override
	public ZonedDateTime getUpdatedAt() {
		return this.updatedAt;
	}

	public void setLastOperation(SMOperation lastOperation) {
		this.lastOperation = lastOperation;
	}

	public void setCreatedAt(ZonedDateTime createdAt) {
		this.createdAt = createdAt;
	}

	public void setUsable(boolean usable) {
		this.usable = usable;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public void setLabels(Map<String, String[]> labels) {
		this.labels = labels;
	}

	public void setUpdatedAt(ZonedDateTime updatedAt) {
		this.updatedAt = updatedAt;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setServicePlanId(String servicePlanId) {
		this.servicePlanId = servicePlanId;
	}

}
