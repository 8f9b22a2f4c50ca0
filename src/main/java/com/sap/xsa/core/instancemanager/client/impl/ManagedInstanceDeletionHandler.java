/*
 * Deletes a managed service instance through the instance manager and waits until the backend no
 * longer returns it. It either blocks the caller or polls on a background thread that reports
 * through a callback. sendDeletionRequest issues the DELETE and reports whether the instance
 * existed. pollForDeletionCompletion then re-reads the instance until it is gone, reaches
 * DELETION_FAILED, or the RetryUtil deadline passes. The client's instance cache entry is removed
 * only after deletion is confirmed.
 */
package com.sap.xsa.core.instancemanager.client.impl;

import com.sap.xsa.core.instancemanager.client.ImClientException;
import com.sap.xsa.core.instancemanager.client.ImClientOperationException;
import com.sap.xsa.core.instancemanager.client.ImClientTimeoutException;
import com.sap.xsa.core.instancemanager.client.InstanceManagerClient;
import com.sap.xsa.core.instancemanager.client.ManagedServiceInstance;
import com.sap.xsa.core.instancemanager.client.OperationStatus;
import com.sap.xsa.core.instancemanager.util.RestResponse;
import com.sap.xsa.core.instancemanager.util.RetryUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagedInstanceDeletionHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(ManagedInstanceDeletionHandler.class.getName());

	private InstanceManagerClientImpl clientImpl;

	public ManagedInstanceDeletionHandler(InstanceManagerClientImpl clientImpl) {
		this.clientImpl = clientImpl;
	}

	/**
	 * Sends an instance deletion request for the given ID
	 * @param id The ID of the instance to be deleted
	 * @return true, if request successfully sent, false, if the instance is not available
	 * @throws ImClientException If the request fails
	 */
	boolean sendDeletionRequest(String id) throws ImClientException {
		try {
			// Called with true; a null response is read as the instance not existing, and a
			// non-null one as a DELETE answered with 204.
			RestResponse restResponse = clientImpl.doInstanceManagerRequest(String.format("Deleting managed service instance with id '%s'", id), true, 
					() -> (clientImpl.getRestClientFactoryManaged().createRestClient().doDELETE("/" + id).withBasicAuthorization(clientImpl.getUser(), clientImpl.getPassword()).getResponse().expectedResponseCode(204)));
			if (restResponse != null) {
				return true;
			} else {
				LOGGER.info(String.format("Managed service instance with id '%s' not available. No need to delete.",id));
				return false;
			}
		} catch (ImClientException imcex) {
			// Logged and rethrown unchanged, so callers still see the original exception.
			LOGGER.error(imcex.getMessage());
			throw imcex;
		}
	}

	/**
	 * Polls for deletion completion 
	 * When the method returns without an exception, the instance has successfully been deleted
	 */
	void pollForDeletionCompletion(String id, int timeout, RetryUtil retryUtil) throws ImClientTimeoutException, ImClientException {
		for (;;) {
			// A null result means the backend no longer knows the instance, which is the success
			// condition; any status other than DELETION_FAILED is treated as still in progress.
			ManagedServiceInstance deletedInstance = clientImpl.getManagedInstance(id,true, true);
			if (deletedInstance == null) {
				LOGGER.debug(String.format("Managed service instance with id '%s' successfully deleted.",id));
				return;
			} else if (deletedInstance.getStatus() == OperationStatus.DELETION_FAILED) {
				String error = String.format("Failed to delete managed service instance for id '%s': %s", id, deletedInstance.getFailedMessage());
				LOGGER.error(error);
				throw new ImClientOperationException(error, deletedInstance.getFailedMessage());
			}
			
			try {
				// Shares the caller's RetryUtil deadline; a negative wait means it has passed.
				int waitTime = retryUtil.getNextWaitTime();
				if (waitTime >= 0) {
					Thread.sleep(waitTime);
				} else {
					// timeout exceeded
					String error = String.format("Failed to delete managed service instance for id '%s' within timeout of %d seconds", id, timeout);
					LOGGER.error(error);
					throw new ImClientTimeoutException(error);
				}
			} catch (InterruptedException intex) {
				// Restores the interrupt flag before wrapping the interruption in an
				// ImClientException.
				Thread.currentThread().interrupt();
				throw new ImClientException(String.format("Interrupted while waiting for the deletion of managed service instance with id '%s'", id), intex);
			}
		}
	}

	/**
	 * Deletes a managed instance and waits for the deletion to complete  
	 */
	public void deleteManagedInstance(String id, int timeout) throws ImClientException {
		// Nothing to poll or uncache when the instance was already gone.
		if (!sendDeletionRequest(id)) {
			return;
		}
		// Timeout seconds become milliseconds, e.g. 60 becomes 60000. If polling throws, the cache
		// entry below is left in place.
		pollForDeletionCompletion(id, timeout, new RetryUtil(timeout*1000, 200, 100));
		
		// Remove from cache
		clientImpl.removeFromInstanceCache(id);
	}

	public void deleteManagedInstance(String id, final InstanceManagerClient.DeletionCallback deletionCallback) throws ImClientException {
		// Delegates with a timeout of -1.
		deleteManagedInstance(id, deletionCallback, -1);
	}

	public void deleteManagedInstance(final String id, final InstanceManagerClient.DeletionCallback deletionCallback, final int timeout)
			throws ImClientException {
		
		// The existence check runs first, so no DELETE is sent for an instance that is not found.
		// Either kind of absence reports success on the caller's thread before any thread starts,
		// and a throwing callback is ignored.
		if (clientImpl.getManagedInstance(id, true) == null ||
			!sendDeletionRequest(id)) {
			LOGGER.info(String.format("No need to delete managed service instance with id '%s': No such instance exists",id));
			try {
				deletionCallback.onDeletionSuccess(id);
			} catch (Exception ex) {}
			return;
		}
		
		// Note: Exceptions caught in Thread.run()
		Thread pollingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays null on success; a non-null value selects the error callback.
				String deletionErrorMessage = null;
				boolean timeoutExceeded = false;
				// one timeout for all polls, also across failed reads
				RetryUtil retryUtil = new RetryUtil(timeout*1000, 200, 100);
				// Loops again only after a general ImClientException while time remains; every
				// other outcome breaks or returns.
				while (true) {
					try {
						// On normal return the instance is gone, so it is removed from the cache
						// before the success callback runs.
						pollForDeletionCompletion(id, timeout, retryUtil);
						deletionErrorMessage = null;
						
						// Remove from cache
						clientImpl.removeFromInstanceCache(id);
						
						LOGGER.info(String.format("Successfully deleted managed service instance with id '%s'", id));
						break;
					} catch (ImClientTimeoutException imctex) {
						LOGGER.warn(String.format("Could not delete managed service instance with id '%s', because timeout of %d seconds exceeded", id, timeout));
						timeoutExceeded = true;	
						break;
					} catch (ImClientOperationException imcoex) {
						LOGGER.error(String.format("Failed to delete managed service instance with id '%s': %s", id, imcoex.getOperationFailureMessage()));
						// Unlike creation, a reported failure is not re-read; its message goes
						// straight to the error callback.
						deletionErrorMessage = imcoex.getOperationFailureMessage();
						break;
					} catch (ImClientException imcex) {
						LOGGER.warn(String.format("Unexpected exception caught while polling for final status of deleting managed service instance with id '%s'", id), imcex);
						// Failed reads are retried until the shared deadline passes, and are then
						// reported as a timeout.
						if (retryUtil.isTimeoutExceeded()) {
							timeoutExceeded = true;
							break;
						}
					} catch (Exception ex) {
						String errorText = String.format("Caught unexpected exception while polling for final managed instance deletion status of id '%s'", id);
						LOGGER.error(errorText, ex);
						// Other exceptions stop polling and become an error message with the
						// exception text appended.
						deletionErrorMessage = errorText + ": " + ex.getMessage();
						break;
					}
					
					try {
						Thread.sleep(100);
					} catch (InterruptedException intex) {
						LOGGER.info("");
						// An interrupt ends the thread without any callback.
						return;
					}
				}
				
				try {
					// A timeout wins over an error message, and having neither means success.
					// Exceptions from the callback are swallowed.
					if (timeoutExceeded) {
						deletionCallback.onDeletionTimeoutExceeded(id);
					} else if (deletionErrorMessage != null) {
						deletionCallback.onDeletionError(id, deletionErrorMessage);
					} else {
						deletionCallback.onDeletionSuccess(id);
					}
				} catch (Exception ignored) {
				}
			}
		});
		// Daemon thread, so pending polls do not keep the JVM running.
		pollingThread.setDaemon(true);
		pollingThread.start();
	}
}
