/*
 * Generic wrapper for a list response, holding a count from the JSON key num_items and an array of
 * items; the setters let code build one directly.
 */
package com.sap.xsa.core.instancemanager.client.impl.servicemanager.dtos;

import com.google.gson.annotations.SerializedName;

public class SMItems<T> {

	@SerializedName("num_items")
	private int numItems;

	private T[] items;

	public int getNumItems() {
		return this.numItems;
	}

	public T[] getItems() {
		return this.items;
	}

	public void setNumItems(int num) {
		this.numItems = num;
	}

	public void setItems(T[] items) {
		this.items = items;
	}
}
