/*
 * Combines a Service Manager client and an Instance Manager client behind one MigrationClient,
 * preferring Service Manager data and falling back to Instance Manager. Reads ask smClient first
 * and use imClient only when the Service Manager result is missing or, with imCredentialsFallback,
 * not succeeded. List reads merge both sources by instance id. Creation goes only to smClient and
 * deletion goes to both, imClient first. Rename, swap and rebind go to whichever client a fresh
 * smClient lookup shows as owning the instance. Migration calls imClient only for instances
 * Service Manager does not know yet, then reads the instance back.
 */
package com.sap.xsa.core.instancemanager.client.impl.migration;

import com.sap.xsa.core.instancemanager.client.DeleteOptions;
import com.sap.xsa.core.instancemanager.client.GetOptions;
import com.sap.xsa.core.instancemanager.client.ImClientException;
import com.sap.xsa.core.instancemanager.client.ImClientOperationException;
import com.sap.xsa.core.instancemanager.client.ImClientTimeoutException;
import com.sap.xsa.core.instancemanager.client.InstanceCreationOptions;
import com.sap.xsa.core.instancemanager.client.InstanceManagerClient;
import com.sap.xsa.core.instancemanager.client.ManagedServiceInstance;
import com.sap.xsa.core.instancemanager.client.MigrationClient;
import com.sap.xsa.core.instancemanager.client.RebindOptions;
import com.sap.xsa.core.instancemanager.client.ServiceManagerClient;
import com.sap.xsa.core.instancemanager.client.Version;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client implementation that helps with the Instance Manager migration
 * 
 */
@Deprecated
public class MigrationClientImpl implements MigrationClient {
	
	/**
	 * Used only to report duplicate ids found while merging the Service Manager list in
	 * getManagedInstances.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(MigrationClientImpl.class.getName());
	
	/**
	 * Neither delegate is null-checked here, so both must be supplied non-null before any method
	 * is called.
	 */
	private final InstanceManagerClient imClient;
	private final ServiceManagerClient smClient;
	
	
	public MigrationClientImpl(InstanceManagerClient imClient, ServiceManagerClient smClient) {
		this.imClient = imClient;
		this.smClient = smClient;
	}

	// ****************************************************************************
	// ************************** CACHE ******************************************
	// ****************************************************************************
	
	@Override
	public void clearCache() {
		// Both caches are cleared so that getFromInstanceCache cannot return a stale entry from
		// either backend afterwards.
		smClient.clearCache();
		imClient.clearCache();
	}
	
	@Override
	public ManagedServiceInstance getFromInstanceCache(String id) {
		// The Service Manager cache wins when both caches hold an entry for the same id; the
		// Instance Manager cache is consulted only on a miss.
		ManagedServiceInstance msi = smClient.getFromInstanceCache(id);
		
		if (msi != null){
			return msi;
		}
		
		return imClient.getFromInstanceCache(id);
	}
	
	// ****************************************************************************
	// ************************* VERSION ******************************************
	// ****************************************************************************
	
	@Override
	public boolean isInstanceManagerAlive() {
		// Reports alive only when both backends answer, so a single unavailable backend makes the
		// whole client report false.
		return smClient.isInstanceManagerAlive() && imClient.isInstanceManagerAlive();
	}
	
	@Override
	public Version getInstanceManagerVersion() throws ImClientException {
		// Version information comes only from the Service Manager client; the Instance Manager
		// client is never asked.
		return smClient.getInstanceManagerVersion();
	}
	
	@Override
	public Version getClientLibVersion() throws ImClientException {
		return smClient.getClientLibVersion();
	}
	
	// ****************************************************************************
	// ************************* GET INSTANCE *************************************
	// ****************************************************************************
	
	@Override
	public ManagedServiceInstance getManagedInstance(String id, boolean forceCacheUpdate) throws ImClientException {
		// The Service Manager fetch runs before the cache check, so it happens even when a cached
		// entry is returned. With forceCacheUpdate false and a cached entry, that entry is
		// returned. With forceCacheUpdate true, the fetched result is used, and imClient is
		// queried only if it is null.
		ManagedServiceInstance result = smClient.getManagedInstance(id, forceCacheUpdate);
		if (!forceCacheUpdate){
			ManagedServiceInstance msi = getFromInstanceCache(id);
			if (msi != null){
				return msi;
			}
		}
		
		return result != null ? result : imClient.getManagedInstance(id, forceCacheUpdate);
	}
	
	@Override
	public ManagedServiceInstance getManagedInstance(String id) throws ImClientException {
		// No cache lookup happens here: any non-null Service Manager result is returned, otherwise
		// the Instance Manager result, which may itself be null.
		ManagedServiceInstance result = smClient.getManagedInstance(id);
		return result != null ? result : imClient.getManagedInstance(id);
	}
	
	@Override
	public ManagedServiceInstance getManagedInstance(String id, GetOptions getOptions) throws ImClientException {
		// Passes imCredentialsFallback as false, so any non-null Service Manager result is
		// accepted whatever its status.
		return getManagedInstance(id, false, getOptions);
	}
	
	@Override
	public ManagedServiceInstance getManagedInstance(String id, boolean imCredentialsFallback, GetOptions getOptions)
		throws ImClientException 
	{
		// The cache shortcut applies only when the caller neither wants a missing binding created
		// nor a forced refresh; either flag requires a live query.
		if (!getOptions.isCreateBindingIfMissing() && !getOptions.isForceCacheUpdate()){
			ManagedServiceInstance msi = getFromInstanceCache(id);
			if (msi != null){
				return msi;
			}
		}
		
		ManagedServiceInstance result = smClient.getManagedInstance(id, getOptions);
		
		// A null Service Manager result is always invalid; with fallback enabled, a result whose
		// status is null or not succeeded is invalid too.
		boolean validSMResult = result != null;
		if (validSMResult && imCredentialsFallback) {
			validSMResult = result.getStatus() != null ? result.getStatus().isSucceeded() : false;
		}
		
		if (!validSMResult) {
			// Only the forceCacheUpdate flag is passed on; the other GetOptions settings do not
			// reach the Instance Manager call.
			ManagedServiceInstance imResult = imClient.getManagedInstance(id, getOptions.isForceCacheUpdate());
			
			// If Instance Manager also returns null, the Service Manager result is kept. For
			// example, a failed Service Manager instance plus a null Instance Manager reply
			// returns the failed instance rather than null.
			result = imResult == null ? result : imResult;
		}
		
		return result;
	}
	
	
	// ****************************************************************************
	// ************************* GET INSTANCES ************************************
	// ****************************************************************************
	
	
	@Override
	public List<ManagedServiceInstance> getManagedInstances(GetOptions getOptions) throws ImClientException {
		// Delegates with fallback disabled, so a Service Manager entry is replaced only when it is
		// absent.
		return getManagedInstances(false ,getOptions);
	}
	
	
	@Override
	public List<ManagedServiceInstance> getManagedInstances(boolean imCredentialsFallback, GetOptions getOptions) 
		throws ImClientException 
	{
		// Indexes the Service Manager list by id. The merge function keeps the first of two
		// entries with the same id and logs it; without it, Collectors.toMap would throw
		// IllegalStateException on a duplicate key.
		Map<String, ManagedServiceInstance> result = smClient.getManagedInstances(getOptions)
										.stream()
										.collect(Collectors.toMap(ManagedServiceInstance::getId, Function.identity(),
												(msi1, msi2) -> {
													LOGGER.error(String
															.format("duplicate instances found for tenant '%s'",
																	msi1.getId()));
													return msi1;
												}));
		
		
		// The Instance Manager list is fetched without the caller's GetOptions. Ids that Service
		// Manager does not have are added from it.
		for(ManagedServiceInstance imMsi : imClient.getManagedInstances()) {
			if (!result.containsKey(imMsi.getId())) {
				result.put(imMsi.getId(), imMsi);
			}
			else {
				ManagedServiceInstance smMsi = result.get(imMsi.getId());
				
				// With fallback enabled, a Service Manager entry whose status is null or not
				// succeeded is overwritten by the Instance Manager entry for the same id.
				boolean validSMResult = smMsi != null;
				if (validSMResult && imCredentialsFallback) {
					validSMResult = smMsi.getStatus() != null ? smMsi.getStatus().isSucceeded() : false;
				}
				
				if (!validSMResult) {
					result.put(imMsi.getId(), imMsi);
				}
			}
		}
		
		// The list is built from map values, so its order follows the map and not either source
		// list.
		return new ArrayList<>(result.values());
	}
	
	@Override
	public List<ManagedServiceInstance> getManagedInstances() throws ImClientException {
		// These defaults force a refresh and ask for missing bindings to be created; they are
		// passed to the Service Manager query through the fallback-free overload.
		GetOptions getOptions = new GetOptions();
		
		getOptions.setForceCacheUpdate(true);
		getOptions.setCreateBindingIfMissing(true);
		
		return getManagedInstances(getOptions);
	}
	
	// ****************************************************************************
	// *************************** RENAME AND SWAP ********************************
	// ****************************************************************************
	
	@Override
	public void renameId(String sourceId, String targetId) throws ImClientException {
		// Whether Service Manager returns the source instance decides which backend renames it;
		// this costs an extra Service Manager fetch on every call.
		if (smClient.getManagedInstance(sourceId) != null) {
			smClient.renameId(sourceId, targetId);
		}
		else {
			imClient.renameId(sourceId, targetId);
		}
	}
	
	/**
	 * Routed like renameId: Service Manager if it knows sourceId, otherwise Instance Manager.
	 */
	@Override
	public void swapId(String sourceId, String targetId) throws ImClientException {
		if (smClient.getManagedInstance(sourceId) != null) {
			smClient.swapId(sourceId, targetId);
		}
		else {
			imClient.swapId(sourceId, targetId);
		}
	}
	

	// ****************************************************************************
	// ************************* CREATE INSTANCES *********************************
	// ****************************************************************************

	@Override
	public ManagedServiceInstance createManagedInstance(String id, InstanceCreationOptions creationOptions, int timeout)
		throws ImClientException, ImClientOperationException, ImClientTimeoutException 
	{
		// New instances are created only through Service Manager; Instance Manager never receives
		// create calls.
		return smClient.createManagedInstance(id, creationOptions, timeout);
	}

	@Override
	public ManagedServiceInstance createManagedInstance(String id, InstanceCreationOptions creationOptions)
		throws ImClientException, ImClientOperationException 
	{
		return smClient.createManagedInstance(id, creationOptions);
	}

	@Override
	public ManagedServiceInstance createManagedInstance(String id) throws ImClientException, ImClientOperationException 
	{
		return smClient.createManagedInstance(id);
	}
	
	// ****************************************************************************
	// ************************* DELETE INSTANCES *********************************
	// ****************************************************************************

	@Override
	public void deleteManagedInstance(String id, int timeout) throws ImClientException, ImClientOperationException, ImClientTimeoutException 
	{
		// Instance Manager deletion runs first. If it throws, the Service Manager deletion is not
		// attempted.
		imClient.deleteManagedInstance(id, timeout);
		smClient.deleteManagedInstance(id, timeout);
	}

	@Override
	public void deleteManagedInstance(String id) throws ImClientException, ImClientOperationException {
		imClient.deleteManagedInstance(id);
		smClient.deleteManagedInstance(id);
	}

	@Override
	public void deleteBindings(String id, DeleteOptions deleteOptions) throws ImClientException {
		// Always throws, whatever the options.
		throw new ImClientException("Delete bindings is not supported with Instance Manager deleteOptions");
		
	}
	
	@Override
	public void deleteBindings(String id, boolean keepLastCreatedBinding) throws ImClientException {
		throw new ImClientException("Delete old binding is not supported in migration flow");
	}

	// ****************************************************************************
	// ************************* CREATE INSTANCES WITH CALLBACK *******************
	// ****************************************************************************
	
	@Override
	public void createManagedInstance(String id, InstanceManagerClient.CreationCallback creationCallback, InstanceCreationOptions creationOptions, int timeout)
		throws ImClientException 
	{
		// Callback-based creation also goes only to Service Manager.
		smClient.createManagedInstance(id, creationCallback, creationOptions, timeout);
	}
	
	@Override
	public void createManagedInstance(String id, InstanceManagerClient.CreationCallback creationCallback, InstanceCreationOptions creationOptions)
		throws ImClientException 
	{
		smClient.createManagedInstance(id, creationCallback, creationOptions);
	}
	
	@Override
	public void createManagedInstance(String id, InstanceManagerClient.CreationCallback creationCallback) throws ImClientException {
		smClient.createManagedInstance(id, creationCallback);
	}
	
	// ****************************************************************************
	// ************************* DELETE INSTANCES WITH CALLBACK *******************
	// ****************************************************************************

	@Override
	public void deleteManagedInstance(String id, InstanceManagerClient.DeletionCallback deletionCallback, int timeout)
		throws ImClientException 
	{
		// The same callback object is handed to both clients, one after the other, Instance
		// Manager first.
		imClient.deleteManagedInstance(id, deletionCallback, timeout);
		smClient.deleteManagedInstance(id, deletionCallback, timeout);
	}

	@Override
	public void deleteManagedInstance(String id, InstanceManagerClient.DeletionCallback deletionCallback)
		throws ImClientException 
	{
		imClient.deleteManagedInstance(id, deletionCallback);
		smClient.deleteManagedInstance(id, deletionCallback);
	}

	
	// ****************************************************************************
	// ************************* REBIND INSTANCES *********************************
	// ****************************************************************************

	@Override
	public void rebindManagedInstance(String id, RebindOptions rebindOptions) throws ImClientException {
		// Ownership is decided by a fresh Service Manager lookup, the same rule renameId uses.
		if (smClient.getManagedInstance(id) != null) {
			smClient.rebindManagedInstance(id, rebindOptions);
		}
		else {
			imClient.rebindManagedInstance(id, rebindOptions);
		}
	}
	
	@Override
	public void rebindManagedInstance(String id) throws ImClientException {
		if (smClient.getManagedInstance(id) != null) {
			smClient.rebindManagedInstance(id);
		}
		else {
			imClient.rebindManagedInstance(id);
		}
	}
	
	
	// ****************************************************************************
	// ************************* MIGRATE INSTANCES ********************************
	// ****************************************************************************

	@Override
	public ManagedServiceInstance migrateManagedInstance(String id, String serviceManagerContainerId)
		throws ImClientException 
	{
		// Only instances unknown to Service Manager are migrated through Instance Manager;
		// instances already there go straight to the read-back.
		if (smClient.getManagedInstance(id) == null) {
			imClient.migrateManagedInstance(id, serviceManagerContainerId);
		}
		
		// forceCacheUpdate true skips the cache, so the returned instance comes from a live
		// Service Manager query, or Instance Manager if that returns null.
		return getManagedInstance(id, true);
	}
	
	@Override
	public ManagedServiceInstance migrateManagedInstance(String id)	throws ImClientException {
		// The migration target container is the Service Manager client's own service instance id.
		return migrateManagedInstance(id, smClient.getServiceInstanceId());
	}
}
