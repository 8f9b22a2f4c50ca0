/*
 * Implements the Instance Manager client on top of RestClient, sending every backend call through
 * doInstanceManagerRequest, which turns REST, host and I/O failures into ImClientException
 * messages and logs timing. Managed instances fetched from the backend are kept in a static,
 * JVM-wide cache. That cache is keyed first by the binding GUID taken from the base URL and then
 * by instance id, so all clients built for the same binding share entries. The server version is
 * likewise cached statically for five minutes and gates the rename and swap operations. Creation
 * and deletion are delegated to handler objects that are given this client.
 */
package com.sap.xsa.core.instancemanager.client.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sap.xsa.core.instancemanager.client.DeleteOptions;
import com.sap.xsa.core.instancemanager.client.GetOptions;
import com.sap.xsa.core.instancemanager.client.ImClientException;
import com.sap.xsa.core.instancemanager.client.ImClientOperationException;
import com.sap.xsa.core.instancemanager.client.ImClientTimeoutException;
import com.sap.xsa.core.instancemanager.client.InstanceCreationOptions;
import com.sap.xsa.core.instancemanager.client.InstanceManagerClient;
import com.sap.xsa.core.instancemanager.client.ManagedServiceInstance;
import com.sap.xsa.core.instancemanager.client.RebindOptions;
import com.sap.xsa.core.instancemanager.client.Version;
import com.sap.xsa.core.instancemanager.util.Pair;
import com.sap.xsa.core.instancemanager.util.RestClient;
import com.sap.xsa.core.instancemanager.util.RestResponseException;
import com.sap.xsa.core.instancemanager.util.VersionUtil;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the functionalities to talk to the Instance Manager backend and manipulate resources.
 */
class InstanceManagerClientImpl implements InstanceManagerClient {

	/**
	 * This class is a Factory class to generate {@link RestClient} objects to communicate with the backend
	 * 
	 *
	 */
	public static class RestClientFactory {
		private String baseUrl;
		boolean noSSLHostnameVerification = false;

		public RestClientFactory(String baseUrl, boolean noSSLHostnameVerification) {
			super();
			this.baseUrl = baseUrl;
			this.noSSLHostnameVerification = noSSLHostnameVerification;
		}

		/**
		 * A fresh RestClient is built on every call, so no client object is shared between
		 * requests; the two -1 arguments are passed through unchanged.
		 */
		public RestClient createRestClient()
				throws IOException, CertificateException, KeyStoreException {
			return RestClient.createRestClient(baseUrl, noSSLHostnameVerification, -1, -1);
		}
	}

	/**
	 * The generic logger
	 */
	private final static Logger LOGGER = LoggerFactory.getLogger(InstanceManagerClientImpl.class.getName());

	/**
	 * The performance logger
	 */
	private final static Logger PERFORMANCE_LOGGER = LoggerFactory
			.getLogger(InstanceManagerClientImpl.class.getName() + ".Performance");

	private String user;

	private String password;

	/**
	 * Last path segment of the managed base URL; it keys this client's slice of the shared static
	 * instance cache.
	 */
	private String bindingGuid;

	/**
	 * Points at the managed base URL; single-instance requests append a slash plus the id, list
	 * requests use an empty path.
	 */
	private final RestClientFactory restClientFactoryManaged;

	/**
	 * Points at the version endpoint derived from the base URL; only requestVersionFromBackend
	 * uses it.
	 */
	private final RestClientFactory restClientFactoryManagedVersion;

	private final ManagedInstanceCreationHandler creationHandler;

	private final ManagedInstanceDeletionHandler deletionHandler;
	
	/**
	 * Static, so shared by every client in the JVM: the outer key is the binding GUID, the inner
	 * key the instance id.
	 */
	private static Map<String, Map<String, ManagedServiceInstance>> managedInstanceCache = new ConcurrentHashMap<String, Map<String, ManagedServiceInstance>>();
	/**
	 * Holds the last backend version and the millisecond time it was fetched; shared by all
	 * clients regardless of their URL.
	 */
	private static Pair<Version, Long> cachedServerVersion = null;

	/**
	 * Default constructor
	 * 
	 * @param managedBaseUrl
	 *            the managed instances base url
	 * @param user
	 *            the Instance Manager user
	 * @param password
	 *            the Instance Manager password
	 * @throws ImClientException
	 *             thrown if creating the instance fails
	 */
	public InstanceManagerClientImpl(String managedBaseUrl, String user, String password) throws ImClientException {
		this.user = user;
		this.password = password;

		String[] urlParts = managedBaseUrl.split("/+");
		if (urlParts.length < 3) {
			throw new ImClientException("The provided managed based url does not have path elements.");
		}
		this.bindingGuid = urlParts[urlParts.length-1];

		restClientFactoryManaged = new RestClientFactory(managedBaseUrl, false);
		restClientFactoryManagedVersion = new RestClientFactory(managedBaseUrl.replace("/managed_instances/", "/")+"/version", false);
		// Both handlers stay bound to this client for its whole lifetime, as the fields are final.
		creationHandler = new ManagedInstanceCreationHandler(this);
		deletionHandler = new ManagedInstanceDeletionHandler(this);
	}

	/**
	 * Constructor for test cases
	 * 
	 * @param user
	 * @param password
	 */
	public InstanceManagerClientImpl(RestClientFactory restClientFactory, String user, String password) {
		// Test clients use a fixed GUID and so all share one cache slot; a single factory serves
		// both instance and version requests.
		this.bindingGuid = "test-binding-guid";
		this.restClientFactoryManaged = restClientFactory;
		this.restClientFactoryManagedVersion = restClientFactory;
		this.user = user;
		this.password = password;
		creationHandler = new ManagedInstanceCreationHandler(this);
		deletionHandler = new ManagedInstanceDeletionHandler(this);
	}

	RestClientFactory getRestClientFactoryManaged() {
		return restClientFactoryManaged;
	}

	String getUser() {
		return user;
	}

	String getPassword() {
		return password;
	}

	/**
	 * Generic method to call backend with the reason that it catches all relevant exceptions and transforms them into
	 * {@link ImClientException}s with a proper message.
	 * 
	 * @param <R>
	 *            The return type
	 * @param reason
	 *            the reason of the request, to make it more readable in the log
	 * @param callable
	 *            the callable to do the backend request
	 * @return the result from the given {@link Callable}
	 * @throws ImClientException
	 *             thrown if something going wrong during the backend request
	 */
	<R> R doInstanceManagerRequest(String reason, Callable<R> callable) throws ImClientException {
		return doInstanceManagerRequest(reason, false, callable);
	}

	public void putToInstanceCache(String id, ManagedServiceInstance instance) {
		// The per-binding map is created lazily on the first put for this GUID, atomically with the put.
		managedInstanceCache.compute(bindingGuid, (guid, bindingCache) -> {
			if (bindingCache == null) {
				bindingCache = new ConcurrentHashMap<String, ManagedServiceInstance>();
			}
			bindingCache.put(id, instance);
			return bindingCache;
		});
		LOGGER.info(String.format("Put instance into cache for binding '%s' and id '%s'", bindingGuid, id));
	}

	public ManagedServiceInstance getFromInstanceCache(String id) {
		ManagedServiceInstance cachedInstance = null;
		Map<String, ManagedServiceInstance> bindingCache = managedInstanceCache.get(bindingGuid);
		if (bindingCache != null) {
			cachedInstance = bindingCache.get(id);
		}
		LOGGER.info(String.format("Got instance '%s' from cache for binding '%s' and id '%s'", cachedInstance == null ? null : cachedInstance.getId(), bindingGuid, id));
		return cachedInstance;
	}
	
	public void removeFromInstanceCache(String id) {
		managedInstanceCache.computeIfPresent(bindingGuid, (guid, bindingCache) -> {
			bindingCache.remove(id);
			// An emptied binding map is dropped entirely, so the outer cache keeps no empty
			// entries.
			return bindingCache.isEmpty() ? null : bindingCache;
		});
		LOGGER.info(String.format("Removed instance from cache for for binding '%s' and id '%s'", bindingGuid, id));
	}

	public void clearInstanceCacheForBinding() {
		// Removes only this binding's entries; clearCache wipes every binding.
		managedInstanceCache.remove(bindingGuid);
		LOGGER.info(String.format("Cleared instance cache for binding '%s'", bindingGuid));
	}
	
	/**
	 * Generic method to call backend with the reason that it catches all relevant exceptions and transforms them into
	 * {@link ImClientException}s with a proper message.
	 * 
	 * @param <R>
	 *            The return type
	 * @param theReason
	 *            the reason of the request, to make it more readable in the log
	 * @param treatNotFoundAsNull
	 *            if <code>true</code> null will be returned when the API return code is 404
	 * @param callable
	 *            the callable to do the backend request
	 * @return the result from the given {@link Callable}
	 * @throws ImClientException
	 *             thrown if something going wrong during the backend request
	 */
	<R> R doInstanceManagerRequest(String theReason, boolean treatNotFoundAsNull, Callable<R> callable)
			throws ImClientException {
		LOGGER.info(theReason);
		long startTS = System.currentTimeMillis();
		try {
			// The callable runs on the calling thread, and its result is returned unchanged.
			return callable.call();
		} catch (RestResponseException e) {
			int responseCode = e.getResponseCode();
			// Only a 404 with the flag set yields null; every other status, and a 404 without the
			// flag, becomes an exception.
			if (responseCode == 404 && treatNotFoundAsNull) {
				return null;
			}
			String errorMsg = "<unknown>";
			try {
				// The error text is chosen in order: the JSON 'description' member, else the whole
				// JSON body, else the raw entity text; toString keeps JSON quotes around a
				// description string.
				JsonElement errorJson = e.getResponse().getJsonResponse();
				JsonElement descriptionJson = errorJson.getAsJsonObject().get("description");
				if (descriptionJson != null) {
					errorMsg = descriptionJson.toString();
				} else {
					errorMsg = errorJson.toString();
				}
			} catch (Exception ue) {
				try {
					errorMsg = EntityUtils.toString(e.getResponse().getHttpResponse().getEntity());
				} catch (Exception fe) {
					// Reached only when neither JSON nor raw text can be read from the response;
					// the message then carries just the status code.
					throw new ImClientException(theReason + " failed due to unexpected return code " + responseCode
							+ " from instance manager.");
				}
			}
			throw new ImClientException(theReason + " failed due to unexpected return code " + responseCode
					+ " from instance manager: " + errorMsg + ".");
		} catch (UnknownHostException e) {
			throw new ImClientException(
					theReason + " failed as the instance manager host " + e.getMessage() + " is not reachable.");
		} catch (IOException e) {
			throw new ImClientException(theReason + " failed due to a communication problem: " + e.getMessage() + ".",
					e);
		} catch (Exception e) {
			throw new ImClientException(theReason + " failed due to unexpected server error: " + e.getMessage() + ".",
					e);
		} finally {
			// Runs on success and failure alike, so the logged times also cover failed requests
			// and requests answered with 404.
			if (PERFORMANCE_LOGGER.isInfoEnabled()) {
				long endTS = System.currentTimeMillis();
				PERFORMANCE_LOGGER.info(theReason + " in " + (endTS - startTS) + " ms.");
			}
		}
	}

	public void clearCache() {
		// Clears the static map, so cached instances of every binding and every client are lost,
		// not just this client's.
		managedInstanceCache.clear();
	}

	@Override
	public boolean isInstanceManagerAlive() {
		LOGGER.debug("Sending version request to instance manager to check alive status");
		try {
			// Always contacts the backend; the version cache is neither read nor updated here.
			requestVersionFromBackend();
		} catch (ImClientException imcex) {
			LOGGER.warn("Failed to reach instance manager with version request", imcex);
			return false;
		}

		LOGGER.info("Instance manager is alive");
		return true;
	}
	
	private JsonObject requestVersionFromBackend() throws ImClientException {
		// Sends a GET with an empty path to the version URL, expecting status 200 and a JSON
		// object body.
		return doInstanceManagerRequest(String.format("Sending version request to instance manager"), () -> {
			return restClientFactoryManagedVersion.createRestClient().doGET("").withBasicAuthorization(user, password)
					.getResponse().expectedResponseCode(200).getJsonResponse().getAsJsonObject();
		});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sap.xsa.core.instancemanager.client.InstanceManagerClient#getInstanceManagerVersion()
	 */
	public Version getInstanceManagerVersion() throws ImClientException {
		if (cachedServerVersion != null) {
			// Five minutes is 300000 ms, so a version fetched at time T is reused as long as the
			// current time is at most T+300000.
			if (cachedServerVersion.getSecond() >= (System.currentTimeMillis() - (5 * 60 * 1000))) {
				// use cached version
				Version version = cachedServerVersion.getFirst();
				LOGGER.debug("Returning cached backend version: " + version + " (from: "+cachedServerVersion.getSecond()+")");
				return version;
			} else {
				// cache expired, reset it
				cachedServerVersion = null;
			}
		}
		if (cachedServerVersion == null) {
			try {
				JsonObject versionJsonResponse = requestVersionFromBackend();
				Version newVersion = VersionImpl.fromString(versionJsonResponse.get("version").getAsString());
				cachedServerVersion = new Pair<Version, Long>(newVersion, System.currentTimeMillis());
				LOGGER.debug("Retrieved and cached current version from backend: " + newVersion);
			} catch (ImClientException imcex) {
				// A 404 is detected by the message text built in doInstanceManagerRequest ('return
				// code 404'), so changing that message format would disable this fallback.
				if (imcex.getMessage().contains("return code 404")) {
					LOGGER.debug("Version url not yet available for instance-manager backend. Defaulting version to 0.0.0.");
					// The 0.0.0 default is cached for the same five minutes, so renameId and
					// swapId reject during that window without querying again.
					cachedServerVersion = new Pair<Version, Long>(VersionImpl.fromString("0.0.0"), System.currentTimeMillis());
				} else {
					LOGGER.error("Failed to determine instance-manager server version. Reason: " + imcex.getMessage(), imcex);
					throw imcex;
				}
			} catch (Exception ex) {
				throw new ImClientException("Failed to determine instance-manager server version. Reason: " + ex.getMessage(), ex);
			}
		}
		return cachedServerVersion.getFirst();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sap.xsa.core.instancemanager.client.InstanceManagerClient#getClientLibVersion()
	 */
	public Version getClientLibVersion() {
		return VersionImpl.fromString(VersionUtil.getVersion());
	}	


	@Override
	public ManagedServiceInstance getManagedInstance(String id, boolean forceCacheUpdate) throws ImClientException {
		// The public form always treats a 404 as absent and returns null instead of throwing.
		return getManagedInstance(id, forceCacheUpdate, true);
	}
	
	ManagedServiceInstance getManagedInstance(String id, boolean forceCacheUpdate, boolean treatNotFoundAsNull)
			throws ImClientException {
		
		ManagedServiceInstance cached = getFromInstanceCache(id);
		
		// A cached instance is served without a backend call only when no update is forced and its
		// status is final; instances with a non-final status are always fetched again.
		if (!forceCacheUpdate && cached != null && cached.getStatus() != null && cached.getStatus().isFinal()) {
			return cached;
		}
		
		ManagedServiceInstance retrieved = doInstanceManagerRequest(
				String.format("Retrieving managed service instance for id '%s'", id), treatNotFoundAsNull, () -> {
					return restClientFactoryManaged.createRestClient()
							.doGET("/" + id).withBasicAuthorization(user, password).getResponse()
							.expectedResponseCode(200).getResultAs(ManagedServiceInstanceImpl.class);
				});
		
		if (retrieved == null) {
			// A 404 with treatNotFoundAsNull evicts the id, so later lookups do not serve an
			// instance the backend no longer has.
			removeFromInstanceCache(id);
		} else {
			// Cache entries never move back in updatedOn time: if the cached timestamp is 200, a
			// retrieved 150 or 200 returns the cached object and leaves the cache alone, while a
			// retrieved 250 replaces it.
			if (cached != null && cached.getUpdatedOnTimestamp() >= retrieved.getUpdatedOnTimestamp()) {
				// this means that the retrieved instance is not newer than the cached instance
				return cached;				
			} 
			putToInstanceCache(id, retrieved);
		}
		return retrieved;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sap.xsa.core.instancemanager.client.InstanceManagerClient#getManagedInstance(java.lang.String)
	 */
	@Override
	public ManagedServiceInstance getManagedInstance(String id) throws ImClientException {
		return getManagedInstance(id, false);
	}

	/**
	 * Only forceCacheUpdate applies; the other options are for the Service Manager.
	 */
	@Override
	public ManagedServiceInstance getManagedInstance(String id, GetOptions options) throws ImClientException {
		return getManagedInstance(id, options.isForceCacheUpdate());
	}

	@Override
	public List<ManagedServiceInstance> getManagedInstances(GetOptions options) throws ImClientException {
		return getManagedInstances();
	}

	@Override
	public List<ManagedServiceInstance> getManagedInstances() throws ImClientException {
		ManagedServiceInstanceImpl[] serviceInstances = doInstanceManagerRequest(
				String.format("Retrieving managed services"), () -> {
					return restClientFactoryManaged.createRestClient().doGET("")
							.withBasicAuthorization(user, password).getResponse().expectedResponseCode(200)
							.getResultAs(ManagedServiceInstanceImpl[].class);
				});

		// Clearing before refilling makes this binding's cache mirror the returned list, so
		// instances no longer on the backend drop out.
		clearInstanceCacheForBinding();
		for (ManagedServiceInstance instance : serviceInstances) {
			putToInstanceCache(instance.getId(), instance);		
		}
		// Returned as a new ArrayList, so callers may add or remove elements.
		return new ArrayList<ManagedServiceInstance>(Arrays.asList(serviceInstances));
	}

	class RenameTenantRequestBody {
		/**
		 * Carries the target id as the body of the rename or swap PUT.
		 */
		public String tenant_id = null;
		/**
		 * Set only by migrateManagedInstance: the Service Manager container the instance was migrated into.
		 */
		public String service_manager_container_id = null;
	}
	
	private void renameId(String sourceId, String targetId, boolean swapTenant) throws ImClientException {
		Version backendVersion = getInstanceManagerVersion();
		// The version check runs before any PUT; a failing version lookup throws here as well.
		if (backendVersion.isLessThan(new VersionImpl("1.12.0"))) {
			throw new ImClientException(
					"Managed instance rename and swap operations are supported as of backend version 1.12.0 of instance-manager. Current version is: "
							+ backendVersion);
		}

		try {
				RenameTenantRequestBody jsonBody = new RenameTenantRequestBody();
				jsonBody.tenant_id = targetId;
				// A swap adds '?swap=true' to the same PUT on the source id; only the 200 status
				// is checked, the response body is unused and the instance cache is left
				// unchanged.
				doInstanceManagerRequest(
						String.format("%s tenantId '%s' %s '%s'", swapTenant ? "Swapping" : "Renaming", sourceId,
								swapTenant ? "with" : "to", targetId),
						() -> getRestClientFactoryManaged().createRestClient().doPUT("/" + sourceId + (swapTenant ? "?swap=true" : ""))
						.withJsonEntity(jsonBody).withBasicAuthorization(getUser(), getPassword()).getResponse()
						.expectedResponseCode(200));
				return;
		
		} catch (ImClientException imcex) {
			// Logged once here and rethrown unchanged to the caller.
			LOGGER.error(imcex.getMessage());
			throw imcex;
		}
	}

	public void renameId(String sourceId, String targetId) throws ImClientException {
		renameId(sourceId, targetId, false);
	}
	
	public void swapId(String sourceId, String targetId) throws ImClientException {
		renameId(sourceId, targetId, true);
	}

	/**
	 * Marks the instance as migrated into the given Service Manager container: the rename PUT with
	 * the instance's own id as target and the container id as mark.
	 */
	@Override
	public ManagedServiceInstance migrateManagedInstance(String id, String serviceManagerContainerId) throws ImClientException {
		RenameTenantRequestBody jsonBody = new RenameTenantRequestBody();
		jsonBody.tenant_id = id;
		jsonBody.service_manager_container_id = serviceManagerContainerId;
		doInstanceManagerRequest(String.format("Marking managed service instance '%s' as migrated into container '%s'", id, serviceManagerContainerId),
				() -> getRestClientFactoryManaged().createRestClient().doPUT("/" + id)
				.withJsonEntity(jsonBody).withBasicAuthorization(getUser(), getPassword()).getResponse()
				.expectedResponseCode(200));
		return getManagedInstance(id, true);
	}

	@Override
	public void rebindManagedInstance(String id, RebindOptions rebindOptions) throws ImClientException {
		doInstanceManagerRequest(String.format("Rebinding managed service instance for id '%s'", id), () -> {
			RestClient.EntityRequestWrapper request = getRestClientFactoryManaged().createRestClient().doPOST("/" + id + "/rebind");
			if (rebindOptions != null) {
				request.withJsonEntity(rebindOptions);
			}
			return request.withBasicAuthorization(getUser(), getPassword()).getResponse().expectedResponseCode(200);
		});
		// read it again, so that the cache holds the new credentials
		getManagedInstance(id, true);
	}

	@Override
	public void rebindManagedInstance(String id) throws ImClientException {
		rebindManagedInstance(id, null);
	}

	@Override
	public void deleteBindings(String id, boolean keepLastValidBindings) throws ImClientException {
		throw new ImClientException("Delete bindings is not supported with Instance Manager");
	}

	@Override
	public void deleteBindings(String id, DeleteOptions deleteOptions) throws ImClientException {
		throw new ImClientException("Delete bindings is not supported with Instance Manager");
	}

	public ManagedServiceInstance createManagedInstance(String id, InstanceCreationOptions creationOptions, int timeoutInMillis) throws ImClientException, ImClientOperationException, ImClientTimeoutException {
		// Synchronous creation is fully delegated to creationHandler; the shorter overloads below
		// pass null options and a timeout of -1.
		return creationHandler.createManagedInstance(id, creationOptions, timeoutInMillis);		
	}

	public ManagedServiceInstance createManagedInstance(String id, InstanceCreationOptions creationOptions) throws ImClientException, ImClientOperationException {
		return createManagedInstance(id, creationOptions, -1);
	}

	public ManagedServiceInstance createManagedInstance(String id) throws ImClientException, ImClientOperationException {
		return createManagedInstance(id, null, -1);
	}

	public void deleteManagedInstance(String id, int timeoutInMillis) throws ImClientException {
		// Synchronous deletion is fully delegated to deletionHandler; the single-argument overload
		// passes a timeout of -1.
		deletionHandler.deleteManagedInstance(id, timeoutInMillis);
	}

	public void deleteManagedInstance(String id) throws ImClientException {
		deleteManagedInstance(id, -1);
	}

	public void createManagedInstance(String id, CreationCallback creationCallback,
			InstanceCreationOptions creationOptions, int timeoutInMillis) throws ImClientException {
		// The callback variants call the handler directly instead of going through the synchronous
		// overloads above.
		creationHandler.createManagedInstance(id, creationCallback, creationOptions, timeoutInMillis);		
	}

	public void createManagedInstance(String id, CreationCallback creationCallback,
			InstanceCreationOptions creationOptions) throws ImClientException {
		creationHandler.createManagedInstance(id, creationCallback, creationOptions, -1);		
	}

	public void createManagedInstance(String id, CreationCallback creationCallback) throws ImClientException {
		creationHandler.createManagedInstance(id, creationCallback, null, -1);
	}

	public void deleteManagedInstance(String id, DeletionCallback deletionCallback, int timeoutInMillis)
			throws ImClientException {
		deletionHandler.deleteManagedInstance(id, deletionCallback, timeoutInMillis);		
	}

	public void deleteManagedInstance(String id, DeletionCallback deletionCallback) throws ImClientException {
		deletionHandler.deleteManagedInstance(id, deletionCallback, -1);
	}

}
