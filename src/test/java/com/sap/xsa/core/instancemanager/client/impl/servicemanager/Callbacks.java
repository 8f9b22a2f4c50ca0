package com.sap.xsa.core.instancemanager.client.impl.servicemanager;

import com.sap.xsa.core.instancemanager.client.InstanceManagerClient;
import com.sap.xsa.core.instancemanager.client.ManagedServiceInstance;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Creation and deletion callbacks that record what they were told, for the tests to wait on.
 */
public class Callbacks {
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

	public final InstanceManagerClient.CreationCallback creation = new InstanceManagerClient.CreationCallback() {
		@Override
		public void onCreationSuccess(ManagedServiceInstance managedInstance) {
			events.add("success " + managedInstance.getId());
		}

		@Override
		public void onCreationError(String id, String errorDescription) {
			events.add("error " + id + ": " + errorDescription);
		}

		@Override
		public void onCreationTimeoutExceeded(String id) {
			events.add("timeout " + id);
		}
	};

	public final InstanceManagerClient.DeletionCallback deletion = new InstanceManagerClient.DeletionCallback() {
		@Override
		public void onDeletionSuccess(String id) {
			events.add("deleted " + id);
		}

		@Override
		public void onDeletionError(String id, String errorDescription) {
			events.add("error " + id + ": " + errorDescription);
		}

		@Override
		public void onDeletionTimeoutExceeded(String id) {
			events.add("timeout " + id);
		}
	};

	/**
	 * @return the next event, waiting for it up to 30 seconds
	 */
	public String next() throws InterruptedException {
		String event = events.poll(30, TimeUnit.SECONDS);
		if (event == null) {
			throw new AssertionError("no callback within 30 seconds");
		}
		return event;
	}
}
