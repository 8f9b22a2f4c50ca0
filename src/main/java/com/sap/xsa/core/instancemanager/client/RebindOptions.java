/*
 * Mutable options for rebinding, with public fields and two methods that return this for chaining,
 * e.g. new RebindOptions().withBindingParameters(map).setDeletionTime(time). The defaults are
 * null, null and false.
 */
package com.sap.xsa.core.instancemanager.client;

import java.time.LocalDateTime;
import java.util.Map;

public class RebindOptions {

	public Map<String, Object> binding_parameters = null;
	public LocalDateTime deletion_time = null;
	/**
	 * Has no accessor, so callers set and read this public field directly.
	 */
	public boolean keepPreviousBindings = false;

	public RebindOptions() {
	}

	public Map<String, Object> getBindingParameters() {
		return binding_parameters;
	}

	public RebindOptions withBindingParameters(Map<String, Object> binding_parameters) {
		this.binding_parameters = binding_parameters;
		return this;
	}

	public LocalDateTime getDeletionTime() {
		return deletion_time;
	}

	public RebindOptions setDeletionTime(LocalDateTime deletion_time) {
		this.deletion_time = deletion_time;
		return this;
	}
	
}
