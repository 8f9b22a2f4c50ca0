/*
 * Read-only view of the latest asynchronous operation on a service instance or binding, as
 * returned by getLastOperation. Its timestamps are zone-aware, and errors stay raw Gson JSON.
 */
package com.sap.xsa.core.instancemanager.client;

import com.google.gson.JsonElement;

import java.time.ZonedDateTime;

public interface LastOperation {

	
	/**
	 * @return ID of the last operation
	 */
	String getId();

	/**
	 * @return type of the last operation
	 */
	String getType();

	/**
	 * @return state of the operation
	 */
	String getState();

	/**
	 * @return true if operation was finished
	 */
	boolean isReady();

	/**
	 * @return time of last known operation state change
	 */
	ZonedDateTime getUpdatedAt();
	
	ZonedDateTime getCreatedAt();

	/**
	 * @return {@link JsonElement} which might be defined to describe the errors
	 *         which caused the failure of the operation
	 */
	JsonElement getErrors();

}
