/*
 * Sends a create request for a managed service instance to the instance manager, then waits for
 * the backend to report a final status. It either blocks the caller or polls on a background
 * thread that reports through a callback. sendCreationRequest always runs first on the caller's
 * thread, so request errors reach the caller directly. pollForCreationCompletion then re-reads the
 * instance until it reaches CREATION_SUCCEEDED or CREATION_FAILED, or until RetryUtil signals
 * timeout with a negative wait. All REST calls, credentials and instance lookups go through the
 * shared InstanceManagerClientImpl.
 */
package com.sap.xsa.core.instancemanager.client.impl;

import com.sap.xsa.core.instancemanager.client.ImClientException;
import com.sap.xsa.core.instancemanager.client.ImClientOperationException;
import com.sap.xsa.core.instancemanager.client.ImClientTimeoutException;
import com.sap.xsa.core.instancemanager.client.InstanceCreationOptions;
import com.sap.xsa.core.instancemanager.client.InstanceManagerClient;
import com.sap.xsa.core.instancemanager.client.ManagedServiceInstance;
import com.sap.xsa.core.instancemanager.client.OperationStatus;
import com.sap.xsa.core.instancemanager.client.Version;
import com.sap.xsa.core.instancemanager.util.RetryUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagedInstanceCreationHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(ManagedInstanceCreationHandler.class.getName());

	private InstanceManagerClientImpl clientImpl;
	
	/**
	 * Request body for the creation POST; a field left null means that kind of parameter was not
	 * supplied.
	 */
	class CreateManagedInstanceBody {
		public Map<String, Object> provisioning_parameters = null;
		public Map<String, Object> binding_parameters = null;
	}
	
	public ManagedInstanceCreationHandler(InstanceManagerClientImpl clientImpl) {
		this.clientImpl = clientImpl;
	}

	/**
	 * Creating without options always sends the POST without a body.
	 */
	void sendCreationRequest(String id) throws ImClientException {
		sendCreationRequest(id, null);
	}
	
	void sendCreationRequest(String id, InstanceCreationOptions creationOptions) throws ImClientException {
		try {
			// Declared final and assigned on every branch so the request lambda below can capture
			// it.
			final CreateManagedInstanceBody jsonBody;
			
			if (creationOptions != null) {
				Map<String, Object> provisioningParams = creationOptions.getProvisioningParameters();
				Map<String, Object> bindingParams = creationOptions.getBindingParameters();
				
				// The backend version is queried only when at least one parameter map is present,
				// so plain creations work against any backend version.
				if (provisioningParams != null || bindingParams != null) {
					Version backendVersion = clientImpl.getInstanceManagerVersion();
					// Example: a backend reporting 1.6.x fails here before any POST is sent, while
					// 1.7.0 and later pass.
					if (backendVersion.isLessThan(new VersionImpl("1.7.0"))) {
						throw new ImClientException("Provisioning and binding parameters are supported as of backend version 1.7.0 of instance-manager. Current version is: " + backendVersion);
					}
					
					jsonBody = new CreateManagedInstanceBody();
					if (provisioningParams != null) {
						jsonBody.provisioning_parameters = provisioningParams;
					}
					if (bindingParams != null) {
						jsonBody.binding_parameters = bindingParams;						
					}
				} else {
					jsonBody = null;
				}
			} else {
				jsonBody = null;
			}

			// Both branches POST to "/<id>" on the managed REST client with basic authorization
			// and expect 201; they differ only in whether the JSON body is attached.
			clientImpl.doInstanceManagerRequest(String.format("Creating managed service instance for id '%s'",id), 
					() -> (jsonBody != null ? 
						clientImpl.getRestClientFactoryManaged().createRestClient().doPOST("/" + id).withJsonEntity(jsonBody).withBasicAuthorization(clientImpl.getUser(), clientImpl.getPassword()).getResponse().expectedResponseCode(201) : 
						clientImpl.getRestClientFactoryManaged().createRestClient().doPOST("/" + id).withBasicAuthorization(clientImpl.getUser(), clientImpl.getPassword()).getResponse().expectedResponseCode(201)));
		} catch (ImClientException imcex) {
			// Logged here and rethrown unchanged, so callers see the same exception; other
			// exception types pass through without this log.
			LOGGER.error(imcex.getMessage());
			throw imcex;
		}
	}

	ManagedServiceInstance pollForCreationCompletion(String id, int timeout, RetryUtil retryUtil) throws ImClientTimeoutException, ImClientException {
		for (;;) {
			// Each pass fetches the current state from the backend; any status other than the two
			// final ones falls through to waiting.
			ManagedServiceInstance createdInstance = clientImpl.getManagedInstance(id,true, false);
			if (createdInstance.getStatus() == OperationStatus.CREATION_SUCCEEDED) {
				return createdInstance;
			} else if (createdInstance.getStatus() == OperationStatus.CREATION_FAILED) {
				String error = String.format("Failed to create managed service instance for id '%s': %s", id, createdInstance.getFailedMessage());
				LOGGER.error(error);
				throw new ImClientOperationException(error, createdInstance.getFailedMessage());
			}
			
			try {
				// The wait comes from the caller's RetryUtil, so a RetryUtil shared across calls
				// keeps counting against the same deadline; a negative value means that deadline
				// has passed.
				int waitTime = retryUtil.getNextWaitTime();
				if (waitTime >= 0) {
					Thread.sleep(waitTime);
				} else {
					// timeout exceeded
					String error = String.format("Failed to create managed service instance for id '%s' within timeout of %d seconds", id, timeout);
					LOGGER.error(error);
					throw new ImClientTimeoutException(error);
				}
			} catch (InterruptedException intex) {
				// Restores the interrupt flag before wrapping, so code higher up can still see
				// that the thread was interrupted.
				Thread.currentThread().interrupt();
				throw new ImClientException(String.format("Interrupted while waiting for the creation of managed service instance for id '%s'", id), intex);
			}
		}
	}
	
	
	public ManagedServiceInstance createManagedInstance(String id, InstanceCreationOptions creationOptions, int timeout) throws ImClientException, ImClientOperationException, ImClientTimeoutException {
		sendCreationRequest(id, creationOptions);
		// The timeout is given in seconds and passed to RetryUtil in milliseconds, e.g. 30 becomes
		// 30000.
		return pollForCreationCompletion(id, timeout, new RetryUtil(timeout*1000, 200, 100));
	}
	
	/**
	 * Builds a local instance carrying the given failure status, so the callback path can report
	 * an error even when the backend could not be read. The message gets ": <exception message>"
	 * appended when an exception is given, which is also the only case that is logged.
	 */
	private ManagedServiceInstance createFailureServiceInstance(String id, String errorText, OperationStatus status, Exception ex) {
		if (ex != null) {
			LOGGER.error(errorText, ex);
		}
		ManagedServiceInstanceImpl instanceImpl = new ManagedServiceInstanceImpl();
		instanceImpl.setId(id);
		instanceImpl.setOperationStatus(status);
		instanceImpl.setFailedMessage(errorText + (ex == null ? "" : (": " + ex.getMessage())));
		return instanceImpl;
	}
	
	public void createManagedInstance(final String id, final InstanceManagerClient.CreationCallback creationCallback) throws ImClientException {
		// Passes no options and a timeout of -1 to the full asynchronous variant.
		createManagedInstance(id, creationCallback, null, -1);
	}
	
	public void createManagedInstance(final String id, final InstanceManagerClient.CreationCallback creationCallback, InstanceCreationOptions creationOptions, final int timeout) throws ImClientException {
		
		// Runs synchronously before the thread starts, so a failed request throws to the caller
		// and no callback is ever invoked.
		sendCreationRequest(id, creationOptions);
		
		Thread pollingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				ManagedServiceInstance createdInstance = null;
				boolean timeoutExceeded = false;
				// one timeout for all polls, also across failed reads
				RetryUtil retryUtil = new RetryUtil(timeout*1000, 200, 100);
				// The loop ends once createdInstance is set or a branch breaks; a general
				// ImClientException with time remaining leads to another poll after a 100 ms
				// pause.
				while (createdInstance == null) {
					try {
						createdInstance = pollForCreationCompletion(id, timeout, retryUtil);
						LOGGER.info(String.format("Successfully created new managed service instance for id '%s'", id));
					} catch (ImClientTimeoutException imctex) {
						LOGGER.warn(String.format("Could not create managed service instance with id '%s', because timeout of %d seconds exceeded", id, timeout));
						timeoutExceeded = true;
						break;
					} catch (ImClientOperationException imcoex) {
						LOGGER.error(String.format("Failed to create new managed service instance for id '%s': %s", id, imcoex.getOperationFailureMessage()));
						// On a reported creation failure the instance is read again so the
						// callback receives it with its failure message; if that read fails, a
						// CREATION_FAILED instance is built instead.
						try {
							createdInstance = clientImpl.getManagedInstance(id, false);
						} catch (ImClientException imcex) {
							String errorText = String.format("Unexpected exception caught when trying to read newly created managed service instance with id '%s' from cache",id);
							createdInstance = createFailureServiceInstance(id, errorText, OperationStatus.CREATION_FAILED, imcex);
						}
					} catch (ImClientException imcex) {
						// Cleared so the loop polls again, unless the shared RetryUtil says the
						// overall timeout has passed.
						createdInstance = null;
						LOGGER.warn(String.format("Unexpected exception caught while polling for final status of newly created managed service instance for id '%s'", id), imcex);
						if (retryUtil.isTimeoutExceeded()) {
							timeoutExceeded = true;
							break;
						}
					} catch (Exception ex) {
						// Any other exception ends polling at once and is reported as a creation
						// error.
						String errorText = String.format("Caught unexpected exception while polling for final managed instance creation status of id '%s'", id);
						createdInstance = createFailureServiceInstance(id, errorText, OperationStatus.CREATION_FAILED, ex);
						break;
					}
					
					try {
						// Short pause between polling attempts after a failed read.
						Thread.sleep(100);
					} catch (InterruptedException intex) {
						LOGGER.info("");
						// An interrupted polling thread ends here without calling any callback.
						return;
					}
				}
				
				// A timeout takes precedence; otherwise the instance's status chooses between the
				// success and error callbacks. Exceptions thrown by the callback are swallowed, so
				// they end the thread quietly.
				try {
					if (timeoutExceeded) {
						creationCallback.onCreationTimeoutExceeded(id);
					} else if (createdInstance.getStatus() == OperationStatus.CREATION_SUCCEEDED) {
						creationCallback.onCreationSuccess(createdInstance);
					} else {
						creationCallback.onCreationError(id, createdInstance.getFailedMessage());
					}
				} catch (Exception ignored) {
				}
			}
		});
		// As a daemon thread, polling does not keep the JVM alive if the application exits first.
		pollingThread.setDaemon(true);
		pollingThread.start();
	}
}
