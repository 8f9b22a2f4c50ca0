/*
 * Read-only operation record behind the LastOperation interface. It has no setters, so Gson fills
 * the fields, mapping snake_case keys through @SerializedName, and absent keys leave nulls or
 * false.
 */
package com.sap.xsa.core.instancemanager.client.impl.servicemanager.dtos;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.sap.xsa.core.instancemanager.client.LastOperation;

import java.time.ZonedDateTime;

public class SMOperation implements LastOperation {
	private String id;
	private boolean ready;

	private String type;
	private String state;
	/**
	 * Kept as a raw JsonElement so the errors payload keeps whatever JSON shape it arrives in,
	 * whether object, array or primitive.
	 */
	private JsonElement errors;

	@SerializedName("updated_at")
	private ZonedDateTime updatedAt;
	@SerializedName("created_at")
	private ZonedDateTime createdAt;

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
	public String getType() {
		return this.type;
	}

	@Override
	public String getState() {
		return this.state;
	}

	@Override
	public JsonElement getErrors() {
		return this.errors;
	}
}
