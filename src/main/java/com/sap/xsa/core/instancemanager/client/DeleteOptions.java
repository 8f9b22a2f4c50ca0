/*
 * Carries two independent flags for a binding deletion, passed to
 * InstanceManagerClient.deleteBindings(String, DeleteOptions). Both start false, so a fresh
 * instance asks to keep nothing.
 */
package com.sap.xsa.core.instancemanager.client;

@SuppressWarnings("javadoc")
public class DeleteOptions {

	/*
	 * flags used in Service Manager binding client
	 */

	private boolean keepLastValidBindings;

	/**
	 * Defaults to false like keepLastValidBindings. Each setter changes only its own flag, and
	 * nothing stops both flags from being true at once.
	 */
	private boolean keepLastCreatedBindings;

	/**
	 * @return true, if the last successfully created bindings should be kept
	 */
	public boolean isKeepLastCreatedBindings() {
		return keepLastCreatedBindings;
	}

	/**
	 * @param keepLastCreatedBindings tell delete operation that last created bindings should be kept
	 */
	public void setKeepLastCreatedBindings(boolean keepLastCreatedBindings) {
		this.keepLastCreatedBindings = keepLastCreatedBindings;
	}

	/**
	 * @return true, if the last valid bindings should be kept
	 */
	public boolean isKeepLastValidBindings() {
		return keepLastValidBindings;
	}

	/**
	 * @param keepLastValidBindings tell delete operation that last valid bindings should be kept
	 */
	public void setKeepLastValidBindings(boolean keepLastValidBindings) {
		this.keepLastValidBindings = keepLastValidBindings;
	}

}
