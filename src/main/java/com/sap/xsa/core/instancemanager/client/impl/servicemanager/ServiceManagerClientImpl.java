/*
 * Maps tenant ids to service instances and bindings held by a remote service manager, which is
 * reached through ServiceManagerRestClientWrapper. A managed instance is assembled from the
 * instances and bindings that carry a tenant_id label. Bindings count only if they also carry this
 * client library's label and the configured plan id. Results are kept in a static cache shared by
 * every client in the JVM, keyed by this client's instance id and plan id, and offerings and plans
 * looked up by name are memoized in two more static maps. Creation and deletion go to handler
 * objects that receive this client, and the callback variants run that work on a single-use
 * background thread. The plan getters are called before any remote query is built, so they resolve
 * a missing plan, or reject it, first.
 */
package com.sap.xsa.core.instancemanager.client.impl.servicemanager;

import com.sap.xsa.core.instancemanager.client.DefaultPlan;
import com.sap.xsa.core.instancemanager.client.DeleteOptions;
import com.sap.xsa.core.instancemanager.client.GetOptions;
import com.sap.xsa.core.instancemanager.client.ImClientException;
import com.sap.xsa.core.instancemanager.client.InstanceCreationOptions;
import com.sap.xsa.core.instancemanager.client.InstanceManagerClient;
import com.sap.xsa.core.instancemanager.client.ManagedServiceInstance;
import com.sap.xsa.core.instancemanager.client.OperationStatus;
import com.sap.xsa.core.instancemanager.client.RebindOptions;
import com.sap.xsa.core.instancemanager.client.SMServiceInstance;
import com.sap.xsa.core.instancemanager.client.ServiceBinding;
import com.sap.xsa.core.instancemanager.client.ServiceManagerClient;
import com.sap.xsa.core.instancemanager.client.UpdateOptions;
import com.sap.xsa.core.instancemanager.client.Version;
import com.sap.xsa.core.instancemanager.client.impl.servicemanager.dtos.SMItems;
import com.sap.xsa.core.instancemanager.client.impl.servicemanager.dtos.SMOperation;
import com.sap.xsa.core.instancemanager.client.impl.servicemanager.dtos.SMServiceBindingImpl;
import com.sap.xsa.core.instancemanager.client.impl.servicemanager.dtos.SMServiceInstanceImpl;
import com.sap.xsa.core.instancemanager.client.impl.servicemanager.dtos.SMServiceOffering;
import com.sap.xsa.core.instancemanager.client.impl.servicemanager.dtos.SMServicePlan;
import com.sap.xsa.core.instancemanager.util.RestClient;
import com.sap.xsa.core.instancemanager.util.RestResponse;
import com.sap.xsa.core.instancemanager.util.VersionUtil;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All three caches are static, so two clients with the same instance id and the same resolved plan
 * id read and overwrite the same cached managed instances.
 */
public class ServiceManagerClientImpl implements ServiceManagerClient {
    /**
     * Field name used in the server-side field query that selects service instances of this
     * client's plan.
     */
    public static final String SERVICE_PLAN_ID_FIELD_NAME = "service_plan_id";
    public static final String SERVICE_INSTANCE_ID_FIELD_NAME = "service_instance_id";

    /**
     * Label that a binding must carry with exactly one value, equal to the resolved plan id, to
     * pass filterBindingsByIMLabelAndPlan.
     */
    public static final String SERVICE_PLAN_ID_LABEL_KEY = "service_plan_id";

    /**
     * The single value of this label is the managed instance id used throughout the public API.
     * Items whose label has zero or several values are skipped when grouping by tenant.
     */
    public static final String TENANT_LABEL_KEY = "tenant_id";

    /**
     * A binding passes the filter only when this label has exactly one value equal to
     * CLIENT_LIB_LABEL_VALUE.
     */
    public static final String CLIENT_LIB_LABEL_KEY = "managing_client_lib";

    public static final String CLIENT_LIB_LABEL_VALUE = "instance-manager-client-lib";

    /**
     * Thrown by both retrieve paths when pure cache access and a forced cache update are requested
     * together.
     */
    private final static String PURE_CACHE_AND_UPDATE_CACHE_ERROR =
        "Cannot get the specified instance. It is not allowed to set both pureCacheAccess and forceCacheUpdate to true.";
    /**
     * Thrown by deleteBindings(String, DeleteOptions) before any remote call when both keep flags
     * are set.
     */
    private final static String KEEP_LAST_VALID_AND_KEEP_LAST_CREATED_ERROR =
        "Cannot delete bindings. It is not allowed to set both keepLastValid and keepLastCreated to true.";
    /**
     * Thrown by both rebind variants before any remote call whenever RebindOptions carries a
     * deletion time.
     */
    private final static String NOT_SUPPORTED_TIME_ERROR =
        "Managed instance re-binding with specified deletion time is not supported with Service Manager";
    /**
     * Thrown by getServicePlanName and getServicePlanId when no custom plan was given, the value
     * is still null and default-plan resolution is no longer enabled.
     */
    private final static String PLAN_NOT_SET = "Plan not set. Please use setDefaultPlan to set the plan and offering";
    private final static String SERVICE_OFFERING_NOT_SET =
        "Service Offering not set. Please use setDefaultPlan to set the plan and offering";
    /**
     * Thrown by every setDefault variant on clients built with an explicit offering and plan.
     */
    private final static String SET_DEFAULT_PLAN_NOT_ALLOWED =
        "Setting default plan is not allowed when the client was initialized with custom plan";

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceManagerClientImpl.class.getName());

    /**
     * Outer key comes from getCacheKey, for example "inst1!plan-guid", and inner key is the tenant
     * id. putToInstanceCache creates the inner ConcurrentHashMap on demand, and
     * removeFromInstanceCache drops it once it is empty. clearCache empties the whole map for
     * every client.
     */
    private final static Map<String, Map<String, ManagedServiceInstance>> managedInstanceCache = new ConcurrentHashMap<>();

    /**
     * Offerings are keyed by offering name plus data center, and plans by offering id plus plan
     * name. Nothing in this class removes entries, so a lookup that succeeded once is never
     * repeated.
     */
    private final static ConcurrentHashMap<String, SMServiceOffering> serviceOfferingsCache = new ConcurrentHashMap<>();
    private final static ConcurrentHashMap<String, SMServicePlan> servicePlansCache = new ConcurrentHashMap<>();

    /**
     * Offering and plan names used by the deprecated constructors and by the no-argument
     * setDefaultManagedServicePlan.
     */
    private final static String HANA_OFFERING_NAME = "hana";
    private final static String HANA_HDI_PLAN_NAME = "hdi-shared";

    private final ServiceManagerRestClientWrapper smRestClientWrapper;
    private final ManagedInstanceCreationHandler creationHandler;
    private final ManagedInstanceDeletionHandler deletionHandler;
    /**
     * First half of every cache key built by getCacheKey.
     */
    private final String serviceInstanceId;

    /**
     * The offering name, plan name and plan id are read through the package-private getters, which
     * fill them lazily. serviceTags is set whenever an offering is resolved and is passed into
     * each creation spec.
     */
    private String serviceOfferingName;
    private String servicePlanName;
    private String servicePlanId;
    private List<String> serviceTags;
    /**
     * True only for clients from the deprecated constructors until
     * setDefaultManagedServicePlanWithDataCenter runs. While it is true, a null plan field makes
     * the getters resolve the default offering and plan.
     */
    private boolean useDefaultPlan;
    /**
     * Set by every non-deprecated constructor. It makes the getters return the given names
     * unchanged, makes getServicePlanId look the plan id up once, and makes all setDefault calls
     * throw.
     */
    private boolean useCustomPlan;

    /**
     * Holds a base URL and a hostname-verification flag, and builds a new RestClient from them on
     * each createRestClient call, passing -1 for the last two arguments.
     */
    public static class RestClientFactory {

        private final String baseUrl;
        boolean noSSLHostnameVerification;

        public RestClientFactory(String baseUrl, boolean noSSLHostnameVerification) {
            this.baseUrl = baseUrl;
            this.noSSLHostnameVerification = noSSLHostnameVerification;
        }

        public RestClient createRestClient() throws IOException, CertificateException, KeyStoreException {
            return RestClient.createRestClient(baseUrl, noSSLHostnameVerification, -1, -1);
        }
    }

    /**
     * Secret-based credentials with the built-in default offering and plan names. servicePlanId
     * stays null here, so the first getServicePlanId call resolves it through
     * setDefaultManagedServicePlan.
     */
    @Deprecated
    public ServiceManagerClientImpl(String serviceInstanceId, String serviceManagerBaseUrl, String tokenUrl,
        String clientId, String clientSecret) {
        this.serviceInstanceId = serviceInstanceId;
        this.smRestClientWrapper =
            new ServiceManagerRestClientWrapper(serviceManagerBaseUrl, tokenUrl, clientId, clientSecret, false);
        this.creationHandler = new ManagedInstanceCreationHandler(this);
        this.deletionHandler = new ManagedInstanceDeletionHandler(this);
        useDefaultPlan = true;
        this.serviceOfferingName = HANA_OFFERING_NAME;
        this.servicePlanName = HANA_HDI_PLAN_NAME;
    }

    /**
     * Same as the secret-based deprecated constructor, but the wrapper authenticates with a key
     * and certificate.
     */
    @Deprecated
    public ServiceManagerClientImpl(String serviceInstanceId, String serviceManagerBaseUrl, String certUrl,
        String clientId, String key, String certificate) {
        this.serviceInstanceId = serviceInstanceId;
        this.smRestClientWrapper =
            new ServiceManagerRestClientWrapper(serviceManagerBaseUrl, certUrl, clientId, key, certificate, false);
        this.creationHandler = new ManagedInstanceCreationHandler(this);
        this.deletionHandler = new ManagedInstanceDeletionHandler(this);
        useDefaultPlan = true;
        this.serviceOfferingName = HANA_OFFERING_NAME;
        this.servicePlanName = HANA_HDI_PLAN_NAME;
    }

    /**
     * Uses the injected wrapper as is, together with the built-in default plan names.
     */
    @Deprecated
    public ServiceManagerClientImpl(ServiceManagerRestClientWrapper smRestClientWrapper,
        String serviceManagerBaseUrl, String tokenUrl, String clientId, String clientSecret, String serviceInstanceId) {
        this.serviceInstanceId = serviceInstanceId;
        this.smRestClientWrapper = smRestClientWrapper;
        this.creationHandler = new ManagedInstanceCreationHandler(this);
        this.deletionHandler = new ManagedInstanceDeletionHandler(this);
        useDefaultPlan = true;
        this.serviceOfferingName = HANA_OFFERING_NAME;
        this.servicePlanName = HANA_HDI_PLAN_NAME;
    }

    /**
     * Fixes the offering and plan for the client's lifetime. The plan id is fetched from the
     * catalog on first use by fetchServicePlanId, and later setDefault calls throw.
     */
    public ServiceManagerClientImpl(String serviceInstanceId, String serviceManagerBaseUrl, String tokenUrl,
        String clientId, String clientSecret, String serviceOfferingName, String servicePlanName) {
        this.serviceInstanceId = serviceInstanceId;
        this.smRestClientWrapper =
            new ServiceManagerRestClientWrapper(serviceManagerBaseUrl, tokenUrl, clientId, clientSecret, false);
        this.creationHandler = new ManagedInstanceCreationHandler(this);
        this.deletionHandler = new ManagedInstanceDeletionHandler(this);
        useDefaultPlan = false;
        useCustomPlan = true;
        this.serviceOfferingName = serviceOfferingName;
        this.servicePlanName = servicePlanName;
    }

    /**
     * Certificate-based variant of the custom-plan constructor.
     */
    public ServiceManagerClientImpl(String serviceInstanceId, String serviceManagerBaseUrl, String certUrl,
        String clientId, String key, String certificate, String serviceOfferingName, String servicePlanName) {
        this.serviceInstanceId = serviceInstanceId;
        this.smRestClientWrapper =
            new ServiceManagerRestClientWrapper(serviceManagerBaseUrl, certUrl, clientId, key, certificate, false);
        this.creationHandler = new ManagedInstanceCreationHandler(this);
        this.deletionHandler = new ManagedInstanceDeletionHandler(this);
        useDefaultPlan = false;
        useCustomPlan = true;
        this.serviceOfferingName = serviceOfferingName;
        this.servicePlanName = servicePlanName;
    }

    /**
     * Custom-plan variant with an injected wrapper, which makes it easy to construct with a
     * wrapper built elsewhere.
     */
    public ServiceManagerClientImpl(ServiceManagerRestClientWrapper smRestClientWrapper,
        String serviceInstanceId, String serviceOfferingName, String servicePlanName) {
        this.serviceInstanceId = serviceInstanceId;
        this.smRestClientWrapper = smRestClientWrapper;
        this.creationHandler = new ManagedInstanceCreationHandler(this);
        this.deletionHandler = new ManagedInstanceDeletionHandler(this);
        useDefaultPlan = false;
        useCustomPlan = true;
        this.serviceOfferingName = serviceOfferingName;
        this.servicePlanName = servicePlanName;
    }

    @Override
    public String getServiceInstanceId() {
        return serviceInstanceId;
    }

    /**
     * The map is static, so this clears cached instances for all clients, not just this one.
     */
    @Override
    public void clearCache() {
        managedInstanceCache.clear();
    }

    /**
     * Any exception from the liveness check, including a failure to connect, is logged and
     * reported as false, not thrown.
     */
    @Override
    public boolean isInstanceManagerAlive() {
        try {
            return smRestClientWrapper.isServiceManagerAlive();
        } catch (Exception e) {
            LOGGER.error("Failed to check if service manager is alive", e);
            return false;
        }
    }

    /**
     * Always reports version "1"; no remote call is made.
     */
    @Override
    @Deprecated
    public Version getInstanceManagerVersion() throws ImClientException {
        return VersionImpl.fromString("1");
    }

    @Override
    @Deprecated
    public Version getClientLibVersion() {
        return VersionImpl.fromString(VersionUtil.getVersion());
    }

    /**
     * Creates a missing binding for a ready instance. With forceCacheUpdate false, a cached entry
     * whose status is final is returned without remote calls.
     */
    @Override
    public ManagedServiceInstance getManagedInstance(String id, boolean forceCacheUpdate) throws ImClientException {
        GetOptions getOptions = new GetOptions();
        getOptions.setForceCacheUpdate(forceCacheUpdate);
        getOptions.setCreateBindingIfMissing(true);
        return retrieveManagedInstance(id, getOptions);
    }

    @Override
    public ManagedServiceInstance getManagedInstance(String id) throws ImClientException {
        return getManagedInstance(id, false);
    }

    @Override
    public ManagedServiceInstance getManagedInstance(String id, GetOptions getOptions) throws ImClientException {
        return retrieveManagedInstance(id, getOptions);
    }

    @Override
    public List<ManagedServiceInstance> getManagedInstances(GetOptions getOptions) throws ImClientException {
        return retrieveManagedInstances(getOptions);
    }

    /**
     * A null response means there is nothing to poll. Otherwise the response goes to
     * pollSMOperation, as on every other delete path in this class.
     */
    @Override
    public void deleteBinding(String bindingId) throws ImClientException {
        RestResponse deleteBindingResponse = smRestClientWrapper.deleteServiceBinding(bindingId,
            String.format("deleting binding with id '%s'", bindingId));
        if (deleteBindingResponse != null) {
            smRestClientWrapper.pollSMOperation(deleteBindingResponse);
        }
    }

    /**
     * Unlike getManagedInstance(id), this overload always forces a full remote read and rebuilds
     * this client's cache.
     */
    @Override
    public List<ManagedServiceInstance> getManagedInstances() throws ImClientException {
        GetOptions getOptions = new GetOptions();
        getOptions.setForceCacheUpdate(true);
        getOptions.setCreateBindingIfMissing(true);
        return retrieveManagedInstances(getOptions);
    }

    /**
     * Reads all instances of the plan and all bindings, groups both by tenant label and builds one
     * managed instance per tenant. Tenants that have bindings are cached. Tenants whose instance
     * has no binding either get a binding through retrieveManagedInstance or a CREATION_FAILED
     * placeholder.
     */
    private List<ManagedServiceInstance> retrieveManagedInstances(GetOptions getOptions) throws ImClientException {
        boolean forceCacheUpdate = getOptions.isForceCacheUpdate();
        boolean isPureCacheAccess = getOptions.isPureCacheAccess();
        // This check runs before the option checks, and an inner map that exists but is empty
        // counts as not initialized.
        boolean cachedInitializedAndNotEmpty = (managedInstanceCache.get(getCacheKey()) != null)
            && (!managedInstanceCache.get(getCacheKey()).isEmpty());

        // With pure cache access an absent or empty cache yields null, not an empty list, and no
        // remote call is made.
        if (isPureCacheAccess) {
            if (forceCacheUpdate) {
                LOGGER.error(PURE_CACHE_AND_UPDATE_CACHE_ERROR);
                throw new ImClientException(PURE_CACHE_AND_UPDATE_CACHE_ERROR);
            } else if (cachedInitializedAndNotEmpty) {
                return getManagedInstancesFromCache();
            } else {
                return null;
            }
        }

        // The cache answers only when it has at least one entry, so an empty cached map always
        // leads to a remote read.
        if (!forceCacheUpdate && cachedInitializedAndNotEmpty) {
            return getManagedInstancesFromCache();
        }

        // getServicePlanId may trigger catalog lookups on first use, and must succeed before the
        // query string can be built.
        String fieldQuery = String.format("%s eq '%s'", SERVICE_PLAN_ID_FIELD_NAME, getServicePlanId());
        SMItems<SMServiceInstanceImpl> retrievedInstances = smRestClientWrapper.getServiceInstances(null, fieldQuery,
            true, String.format("Retrieving service instances of service '%s', plan '%s'", getServiceOfferingName(),
                getServicePlanName()));

        // When the plan has no instances, this client's cached entries are dropped and an empty
        // list is returned, even if matching bindings exist.
        if (retrievedInstances == null || retrievedInstances.getNumItems() == 0) {
            LOGGER.debug(String.format("no instances found of service '%s', plan '%s'", getServiceOfferingName(),
                getServicePlanName()));
            clearInstanceCacheForClient();
            return Collections.emptyList();
        }

        // Bindings are fetched without a server-side query and narrowed locally to this plan and
        // client library, so bindings from other plans never reach the grouping step.
        SMItems<SMServiceBindingImpl> retrievedBindings = smRestClientWrapper.getServiceBindings(null, null, false,
            String.format("Retrieving managed service bindings of service '%s', plan '%s'", getServiceOfferingName(),
                getServicePlanName()));
        List<SMServiceBindingImpl> serviceBindings = filterBindingsByIMLabelAndPlan(retrievedBindings, getServicePlanId());
        Map<String, List<SMServiceBindingImpl>> bindings = mapBindingsByTenant(serviceBindings);
        Map<String, List<SMServiceInstanceImpl>> instances = mapInstancesByTenant(retrievedInstances);

        // The old entries are cleared before rebuilding. Only tenants that pass through
        // putToInstanceCache with a success status come back, so stale tenants disappear.
        clearInstanceCacheForClient();

        // Keyed by tenant, so a tenant reached both through an instance and through leftover
        // bindings appears once, and a later put replaces the earlier one.
        Map<String, ManagedServiceInstance> managedServiceInstances = new HashMap<>(retrievedInstances.getNumItems());

        for (String tenantId : instances.keySet()) {
            List<SMServiceBindingImpl> tenantBindings = bindings.get(tenantId);
            List<SMServiceInstanceImpl> tenantInstances = instances.get(tenantId);
            // Tenant has instances but no bindings. Binding creation goes through the
            // single-tenant path, which issues its own queries and caches its own result.
            if (tenantBindings == null || tenantBindings.size() <= 0) {
                if (getOptions.isCreateBindingIfMissing()) {
                    try {
                        ManagedServiceInstance managedServiceInstance = getManagedInstance(tenantId, getOptions);
                        managedServiceInstances.put(tenantId, managedServiceInstance);
                    } catch (Exception e) {
                        LOGGER.error("failed to create service binding for service instance with tenant label {}",
                            tenantId, e);
                        ManagedServiceInstanceImpl managedServiceInstance = createFailureServiceInstance(tenantId,
                            "failed to create service binding", OperationStatus.CREATION_FAILED, e);
                        managedServiceInstance.setServiceInstances(tenantInstances);
                        managedServiceInstances.put(tenantId, managedServiceInstance);
                    }
                } else {
                    // Without binding creation, the tenant is reported as CREATION_FAILED with a
                    // synthetic cause instead of being silently dropped.
                    LOGGER.error("service binding not found for service instance with tenant label {}", tenantId);
                    ManagedServiceInstanceImpl managedServiceInstance = createFailureServiceInstance(tenantId,
                        "service binding not found for tenant " + tenantId, OperationStatus.CREATION_FAILED,
                        new ImClientException("service binding not found"));
                    managedServiceInstance.setServiceInstances(tenantInstances);
                    managedServiceInstances.put(tenantId, managedServiceInstance);
                }
            } else {
                // Tenant has both instances and bindings. Its entry is removed from bindings so
                // the next loop only sees bindings whose tenant had no matching instance.
                ManagedServiceInstanceImpl msi = createManagedServiceInstance(tenantInstances,
                    tenantBindings);
                putToInstanceCache(tenantId, msi);
                managedServiceInstances.put(tenantId, msi);
                bindings.remove(tenantId);
            }
        }

        // These tenants had bindings but no instance in this plan's result, so the managed
        // instance is built with an empty instance list and its service instance is null.
        for (Map.Entry<String, List<SMServiceBindingImpl>> entry : bindings.entrySet()) {
            //bindings with no service instances
            String tenantId = entry.getKey();
            ManagedServiceInstanceImpl msi = createManagedServiceInstance(Collections.emptyList(),
                entry.getValue());
            putToInstanceCache(tenantId, msi);
            managedServiceInstances.put(tenantId, msi);
        }

        // Order follows the HashMap and is not defined.
        return new ArrayList<>(managedServiceInstances.values());
    }

    /**
     * Groups instances by their single tenant_id value, skipping any with zero or several values.
     * For example, labels [a], [a], [b] give {a: [first, second], b: [third]}.
     */
    private Map<String, List<SMServiceInstanceImpl>> mapInstancesByTenant(SMItems<SMServiceInstanceImpl> retrievedInstances) {
        Map<String, List<SMServiceInstanceImpl>> instances = new HashMap<>();
        for (SMServiceInstanceImpl instance : retrievedInstances.getItems()) {
            String[] tenantIds = instance.getLabels().get(TENANT_LABEL_KEY);
            if (tenantIds == null || tenantIds.length != 1) {
                LOGGER.debug(String.format("ignoring instance with id '%s' without a single tenant_id label", instance.getId()));
                continue;
            }
            String tenantId = tenantIds[0];
            List<SMServiceInstanceImpl> tenantInstances = instances.get(tenantId);
            if (tenantInstances == null) {
                tenantInstances = new ArrayList<>();
                tenantInstances.add(instance);
                instances.put(tenantId, tenantInstances);
            } else {
                tenantInstances.add(instance);
            }
        }
        return instances;
    }

    /**
     * Same grouping as mapInstancesByTenant, applied to bindings that already passed the plan and
     * client-library filter.
     */
    private Map<String, List<SMServiceBindingImpl>> mapBindingsByTenant(List<SMServiceBindingImpl> serviceBindings) {
        Map<String, List<SMServiceBindingImpl>> bindings = new HashMap<>();
        for (SMServiceBindingImpl binding : serviceBindings) {
            String[] tenantIds = binding.getLabels().get(TENANT_LABEL_KEY);
            if (tenantIds == null || tenantIds.length != 1) {
                LOGGER.debug(String.format("ignoring binding with id '%s' without a single tenant_id label", binding.getId()));
                continue;
            }
            String tenantId = tenantIds[0];
            List<SMServiceBindingImpl> tenantBindings = bindings.get(tenantId);
            if (tenantBindings == null) {
                tenantBindings = new ArrayList<>();
                tenantBindings.add(binding);
                bindings.put(tenantId, tenantBindings);
            } else {
                tenantBindings.add(binding);
            }
        }
        return bindings;
    }

    @Override
    public void renameId(String sourceId, String targetId) throws ImClientException {
        renameId(sourceId, targetId, false);
    }

    @Override
    public void swapId(String sourceId, String targetId) throws ImClientException {
        renameId(sourceId, targetId, true);
    }

    /**
     * Copies the instance's fields into a new SMServiceInstanceImpl because the rebind step needs
     * that concrete type. The last operation is cast to SMOperation, so any other implementation
     * fails with ClassCastException.
     */
    @Override
    public void rebindManagedInstance(ManagedServiceInstance managedServiceInstance, RebindOptions rebindOptions)
        throws ImClientException {
        // Checked before the copy so that an unsupported request makes no remote call.
        if ((rebindOptions != null) && (rebindOptions.getDeletionTime() != null)) {
            throw new ImClientException(NOT_SUPPORTED_TIME_ERROR);
        }

        SMServiceInstanceImpl newSMInstance = new SMServiceInstanceImpl();
        SMServiceInstance originalInstance = managedServiceInstance.getServiceInstance();
        newSMInstance.setUpdatedAt(originalInstance.getUpdatedAt());
        newSMInstance.setId(originalInstance.getId());
        newSMInstance.setCreatedAt(originalInstance.getCreatedAt());
        newSMInstance.setLabels(originalInstance.getLabels());
        newSMInstance.setServicePlanId(originalInstance.getServicePlanId());
        newSMInstance.setReady(originalInstance.isReady());
        newSMInstance.setUsable(originalInstance.isUsable());
        newSMInstance.setLastOperation((SMOperation) originalInstance.getLastOperation());

        // The tenant id comes from the managed instance's id, which the bindings are looked up by.
        deleteOldBindingsAndCreateNewMSI(rebindOptions, managedServiceInstance.getId(), newSMInstance);
    }

    @Override
    public void rebindManagedInstance(ManagedServiceInstance managedServiceInstance) throws ImClientException {
        rebindManagedInstance(managedServiceInstance, null);
    }

    @Override
    public void rebindManagedInstance(String id) throws ImClientException {
        rebindManagedInstance(id, null);
    }

    /**
     * Resolves the tenant's oldest service instance remotely before rebinding, and fails if the
     * tenant has no instance in this plan.
     */
    @Override
    public void rebindManagedInstance(String id, RebindOptions rebindOptions) throws ImClientException {

        if ((rebindOptions != null) && (rebindOptions.getDeletionTime() != null)) {
            throw new ImClientException(NOT_SUPPORTED_TIME_ERROR);
        }

        SMServiceInstanceImpl si = findServiceInstanceForTenant(id, false);
        if (si == null) {
            throw new ImClientException(String.format("No managed instance found for id '%s'", id));
        }

        deleteOldBindingsAndCreateNewMSI(rebindOptions, id, si);
    }

    @Override
    public ManagedServiceInstance createManagedInstance(String id, InstanceCreationOptions creationOptions, int timeout)
        throws ImClientException {
        // The handler always receives -1 and a spec built from the current plan settings. The
        // result is cached only when its status is a success.
        ManagedServiceInstance msi = creationHandler.createManagedInstance(id, creationOptions, getCreateManagedInstanceSpec(), -1);
        putToInstanceCache(id, msi);
        return msi;
    }

    @Override
    public ManagedServiceInstance createManagedInstance(String id, InstanceCreationOptions creationOptions)
        throws ImClientException {
        return createManagedInstance(id, creationOptions, -1);
    }

    @Override
    public ManagedServiceInstance createManagedInstance(String id) throws ImClientException {
        return createManagedInstance(id, null, -1);
    }

    @Override
    @Deprecated
    public void createManagedInstance(String id, InstanceManagerClient.CreationCallback creationCallback,
        InstanceCreationOptions creationOptions, int timeout) throws ImClientException {
        // Returns at once; creation and the callback run on a new background thread. Only
        // ImClientException is turned into onCreationError, and the callback gets a generic text
        // while the actual message is only logged.
        executeNonBlocking(() -> {
            ManagedServiceInstance createdInstance = null;
            boolean succeeded = true;
            try {
                CreateManagedInstanceSpec instanceSpec = getCreateManagedInstanceSpec();
                // Building the spec inside the task means plan resolution failures surface as
                // ImClientException here and reach the error callback.
                createdInstance = creationHandler.createManagedInstance(id, creationOptions, instanceSpec, -1);
                LOGGER.info("Successfully created new managed service instance of service '{}', plan '{}' for id '{}'",
                    instanceSpec.serviceOfferingName, instanceSpec.servicePlanName, id);
                putToInstanceCache(id, createdInstance);
            } catch (ImClientException imcex) {
                LOGGER.error(String.format("Failed to create new managed service instance for id '%s': %s", id,
                    imcex.getMessage()));
                succeeded = false;
            }
            // Callback exceptions are swallowed so a failing callback cannot affect the task;
            // nothing outside the task sees them.
            try {
                if (succeeded) {
                    LOGGER.info("calling ");
                    creationCallback.onCreationSuccess(createdInstance);
                }
                else {
                    String errorText =
                        String.format("Caught unexpected exception for managed instance creation with id '%s'", id);
                    creationCallback.onCreationError(id, errorText);
                }
            } catch (Exception e) {
                //Ignore exception on callback failure
            }
        });
    }

    @Override
    public void createManagedInstance(String id, CreationCallback creationCallback,
        InstanceCreationOptions creationOptions) throws ImClientException {
        createManagedInstance(id, creationCallback, creationOptions, -1);
    }

    @Override
    public void createManagedInstance(String id, CreationCallback creationCallback) throws ImClientException {
        createManagedInstance(id, creationCallback, null, -1);
    }

    @Override
    public void updateManagedInstance(String id, UpdateOptions updateOptions) throws ImClientException {
        // All instances of this plan labelled with the tenant are updated, not just the oldest. A
        // missing tenant is an error here, unlike on the read paths.
        List<SMServiceInstanceImpl> serviceInstances = findServiceInstancesForTenant(id, true);

        if (serviceInstances == null || serviceInstances.isEmpty()) {
            throw new ImClientException("service instance with tenant label " + id + " not found in service manager");
        }

        LOGGER.info("found {} service instances with tenant id label {}. all instances will be updated",
            serviceInstances.size(), id);

        for (SMServiceInstanceImpl serviceInstance : serviceInstances) {
            // Null options send null parameters, leaving the wrapper to build the request without
            // them.
            RestResponse response = smRestClientWrapper.updateServiceInstance(serviceInstance.getId(),
                updateOptions != null ? updateOptions.getServiceInstanceParameters() : null,
                "updating service instance " + serviceInstance.getId() + " with tenant id label " + id);
            // Each update is polled before the next starts, and getManagedInstance(id, true) then
            // forces a remote read that recaches the tenant after every single update.
            smRestClientWrapper.pollSMOperation(response);

            getManagedInstance(id, true);
        }
    }

    @Override
    @Deprecated
    public void deleteManagedInstance(String id, int timeout) throws ImClientException {
        // The cache entry is removed in finally, so it goes even when deletion fails part way and
        // a later read must query the service manager.
        try {
            deletionHandler.deleteManagedInstance(id, timeout);
        } finally {
            removeFromInstanceCache(id);
        }
    }

    @Override
    public void deleteManagedInstance(String id) throws ImClientException {
        deleteManagedInstance(id, -1);
    }

    @Override
    public void deleteBindings(String id, DeleteOptions deleteOptions) throws ImClientException {
        // Rejected before any remote call. Clearing keepLastValid hands everything to the boolean
        // overload with keepLastCreated.
        if (deleteOptions.isKeepLastCreatedBindings() && deleteOptions.isKeepLastValidBindings()) {
            LOGGER.error(KEEP_LAST_VALID_AND_KEEP_LAST_CREATED_ERROR);
            throw new ImClientException(KEEP_LAST_VALID_AND_KEEP_LAST_CREATED_ERROR);
        }

        if (!deleteOptions.isKeepLastValidBindings()) {
            deleteBindings(id, deleteOptions.isKeepLastCreatedBindings());
            return;
        }

        // With keepLastValid set, the newest ready binding survives. For example, A ready at t1, B
        // ready at t3 and C not ready at t5 leave B and delete A and C.
        List<SMServiceBindingImpl> serviceBindingsForTenant = findServiceBindingsForTenant(id);

        if ((serviceBindingsForTenant == null) || (serviceBindingsForTenant.size() == 0)) {
            LOGGER.debug(String.format("no bindings found for deletion for tenant id %s", id));
            return;
        }

        Optional<SMServiceBindingImpl> lastReadyBinding = serviceBindingsForTenant.stream()
            .filter(SMServiceBindingImpl::isReady).max(Comparator.comparing(SMServiceBindingImpl::getCreatedAt));

        // With no ready binding at all, every binding of the tenant is deleted.
        if (!lastReadyBinding.isPresent()) {
            deleteBindings(serviceBindingsForTenant);
            removeFromInstanceCache(id);
            return;
        }

        // Filters by id rather than by object identity, so exactly the chosen binding is kept.
        List<SMServiceBindingImpl> bindingsToDelete =
            serviceBindingsForTenant.stream().filter(binding -> !binding.getId().equals(lastReadyBinding.get().getId()))
                .collect(Collectors.toList());
        deleteBindings(bindingsToDelete);
        // The cached entry still lists the deleted bindings, so it is removed and the next read
        // rebuilds it.
        removeFromInstanceCache(id);
    }

    @Override
    public void deleteBindings(String id, boolean keepLastCreatedBinding) throws ImClientException {
        List<SMServiceBindingImpl> serviceBindingsForTenant = findServiceBindingsForTenant(id);
        if ((serviceBindingsForTenant == null) || (serviceBindingsForTenant.size() == 0)
            || (keepLastCreatedBinding && serviceBindingsForTenant.size() == 1)) {
            LOGGER.debug(String.format("no bindings found for deletion for tenant id %s", id));
            return;
        }

        List<SMServiceBindingImpl> oldBindings = serviceBindingsForTenant.stream()
            .sorted(Comparator.comparing(SMServiceBindingImpl::getCreatedAt).reversed())
            .skip(keepLastCreatedBinding ? 1 : 0).collect(Collectors.toList());
        deleteBindings(oldBindings);
        removeFromInstanceCache(id);
    }

    @Override
    @Deprecated
    public void deleteManagedInstance(String id, DeletionCallback deletionCallback, int timeout)
        throws ImClientException {
        // Same background pattern as the callback creation. The handler's message is passed to
        // onDeletionError, but unlike deleteManagedInstance(id, timeout) no cache entry is removed
        // here.
        executeNonBlocking(() -> {
            boolean succeeded = true;
            String error = "unknown";
            try {
                deletionHandler.deleteManagedInstance(id, timeout);
                LOGGER.info("Successfully deleted managed service instance of service '{}', plan '{}' with id '{}'",
                    getServiceOfferingName(), getServicePlanName(), id);
            } catch (ImClientException e) {
                succeeded = false;
                error = e.getMessage();
            }
            try {
                if (succeeded) {
                    deletionCallback.onDeletionSuccess(id);
                } else {
                    deletionCallback.onDeletionError(id,
                        String.format("failed to delete managed instance. error: %s", error));
                }
            } catch (Exception e) {
                //Ignore exception on callback failure
            }
        });
    }

    @Override
    public void deleteManagedInstance(String id, DeletionCallback deletionCallback) throws ImClientException {
        deleteManagedInstance(id, deletionCallback, -1);
    }

    @Override
    public ManagedServiceInstance migrateManagedInstance(String id, String serviceManagerContainerId)
        throws ImClientException {
        // Always throws; no remote call is made.
        throw new ImClientException(
            "Managed instance migration is not supported with Service Manager as there is no need to migrate!");
    }

    @Override
    public ManagedServiceInstance getFromInstanceCache(String id) {
        ManagedServiceInstance cachedInstance = null;
        Map<String, ManagedServiceInstance> bindingCache = managedInstanceCache.get(getCacheKey());
        if (bindingCache != null && bindingCache.get(id) != null) {
            cachedInstance = bindingCache.get(id);
            LOGGER.info("Got instance '{}' from cache for client '{}' and id '{}'", cachedInstance.getId(), getCacheKey(), id);
        } else {
            LOGGER.debug("instance for client '{}' and id '{}' not found in cache", getCacheKey(), id);
        }
        return cachedInstance;
    }

    @Override
    public void deleteServiceInstance(SMServiceInstance serviceInstance) throws ImClientException {
        // A null instance is ignored. Labels are read before deletion so the cache entry can still
        // be located if the handler throws.
        if (serviceInstance == null) {
            return;
        }
        Map<String, String[]> labels = serviceInstance.getLabels();
        try {
            deletionHandler.deleteManagedInstance(serviceInstance);
        } finally {
            // Only the first tenant label value is used to find the cache entry.
            if (labels != null && labels.get(TENANT_LABEL_KEY) != null && labels.get(TENANT_LABEL_KEY).length > 0) {
                removeFromInstanceCache(labels.get(TENANT_LABEL_KEY)[0]);
            }
        }
    }

    @Override
    public DefaultPlan getDefaultManagedServicePlan() {
        return new DefaultPlan(serviceOfferingName, servicePlanName);
    }
    
   
    /**
     * Called lazily by the plan getters when a deprecated-constructor client still has null plan
     * fields.
     */
    @Deprecated
    public void setDefaultManagedServicePlan() throws ImClientException {
        setDefaultManagedServicePlan(HANA_OFFERING_NAME, HANA_HDI_PLAN_NAME);
    }

    @Override
    @Deprecated
    public void setDefaultManagedServicePlan(String serviceOfferingName, String servicePlanName)
        throws ImClientException {
        if(useCustomPlan) {
            throw new ImClientException(SET_DEFAULT_PLAN_NOT_ALLOWED);
        } 
        // Looks the offering up with an empty data center, which also forms its catalog cache key.
        setDefaultManagedServicePlanWithDataCenter(serviceOfferingName, servicePlanName, "");
    }

    /**
     * Synchronized so concurrent calls on one client do not interleave field updates.
     * useDefaultPlan is cleared before the lookups, so if one fails the plan id stays null and
     * later getters throw PLAN_NOT_SET instead of retrying the default.
     */
    @Override
    @Deprecated
    public synchronized void setDefaultManagedServicePlanWithDataCenter(String serviceOfferingName, String servicePlanName, String dataCenter)
        throws ImClientException {
        if(useCustomPlan) {
            throw new ImClientException(SET_DEFAULT_PLAN_NOT_ALLOWED);
        } 
        useDefaultPlan = false;
        SMServiceOffering serviceOffering = getServiceOffering(serviceOfferingName, dataCenter);
        String serviceOfferingId = serviceOffering.getId();
        serviceTags = serviceOffering.getTags();

        // The plan is looked up under the offering's id, so two offerings with equal plan names
        // get separate catalog cache entries.
        SMServicePlan servicePlan = getServicePlan(serviceOfferingId, servicePlanName);
        servicePlanId = servicePlan.getId();

        // Names are assigned only after both lookups succeed, so a failed lookup leaves the
        // previous names in place.
        this.serviceOfferingName = serviceOfferingName;
        this.servicePlanName = servicePlanName;
    }

    /**
     * Only UPDATE_SUCCEEDED or CREATION_SUCCEEDED results are stored. Any other status is logged
     * with its failure message and ignored, and an entry already cached for the id is left as it
     * was.
     */
    public void putToInstanceCache(String id, ManagedServiceInstance instance) {
        if (instance.getStatus() != OperationStatus.UPDATE_SUCCEEDED &&
            instance.getStatus() != OperationStatus.CREATION_SUCCEEDED) {
            String logMsg;
            if (instance.getServiceInstance() != null) {
                logMsg = String.format("instance id %s for tenant '%s' is not in SUCCESS state, thus will not be stored in cache. ",
                    instance.getServiceInstance().getId(), id);
            } else {
                logMsg = String.format("instance not found for tenant id %s. ", id);
            }
            logMsg = logMsg + instance.getFailedMessage();
            LOGGER.warn(logMsg);
            return;
        }
        // compute creates the inner map and inserts atomically, so concurrent first puts for one
        // key cannot lose each other's entries.
        managedInstanceCache.compute(getCacheKey(), (key, bindingCache) -> {
            bindingCache = bindingCache == null ? new ConcurrentHashMap<>() : bindingCache;
            bindingCache.put(id, instance);
            return bindingCache;
        });
        LOGGER.debug("Put instance into cache for client '{}' and id '{}'", getCacheKey(), id);
    }

    public void removeFromInstanceCache(String id) {
        // Returning null from computeIfPresent removes the outer key, so an emptied client never
        // leaves an empty inner map behind.
        managedInstanceCache.computeIfPresent(getCacheKey(), (key, bindingCache) -> {
            bindingCache.remove(id);
            return bindingCache.isEmpty() ? null : bindingCache;
        });
        LOGGER.info("Removed instance from cache for for client '{}' and id '{}'", getCacheKey(), id);
    }

    ServiceManagerRestClientWrapper getSmRestClientWrapper() {
        return smRestClientWrapper;
    }

    /**
     * Custom plans return the stored name unchanged. Otherwise a null name throws once default
     * resolution is off, or triggers setDefaultManagedServicePlan while it is still on.
     */
    String getServiceOfferingName() throws ImClientException {
        if(useCustomPlan) {
            return serviceOfferingName;
        }
        if(serviceOfferingName == null && ! useDefaultPlan) {
            throw new ImClientException(SERVICE_OFFERING_NOT_SET);
        }
        if( serviceOfferingName == null ) {
            setDefaultManagedServicePlan();
        } 
        return serviceOfferingName;
    }

    /**
     * Same resolution rules as getServiceOfferingName, applied to the plan name.
     */
    String getServicePlanName() throws ImClientException {
        if(useCustomPlan) {
            return servicePlanName;
        }
        if(servicePlanName == null && ! useDefaultPlan) {
            throw new ImClientException(PLAN_NOT_SET);
        }
        if( servicePlanName == null ) {
            setDefaultManagedServicePlan();
        } 
        return servicePlanName;
    }

    /**
     * For custom plans the id is fetched once from the catalog and then reused. For default plans,
     * deprecated-constructor clients resolve it here on first call, which also fills serviceTags.
     */
    String getServicePlanId() throws ImClientException {
        if(useCustomPlan) {
            if(servicePlanId == null) {
                servicePlanId = fetchServicePlanId();
            }
            return servicePlanId;
        }
        if(servicePlanId == null && ! useDefaultPlan) {
            throw new ImClientException(PLAN_NOT_SET);
        }
        if( servicePlanId == null ) {
            setDefaultManagedServicePlan();
        } 
        return servicePlanId;
    }

    /**
     * Reads one tenant. Pure cache access returns whatever is cached or null. Otherwise a cached
     * entry with a final status is reused unless an update is forced, and the remote state is read
     * and rebuilt.
     */
    ManagedServiceInstance retrieveManagedInstance(String id, GetOptions getOptions)
        throws ImClientException {
        boolean forceCacheUpdate = getOptions.isForceCacheUpdate();
        boolean createBindingIfMissing = getOptions.isCreateBindingIfMissing();
        boolean isPureCacheAccess = getOptions.isPureCacheAccess();

        if (isPureCacheAccess) {
            if (forceCacheUpdate) {
                LOGGER.error(PURE_CACHE_AND_UPDATE_CACHE_ERROR);
                throw new ImClientException(PURE_CACHE_AND_UPDATE_CACHE_ERROR );
            } else {
                return getFromInstanceCache(id);
            }
        }

        Map<String, Object> bindingParameters = getOptions.getBindingParameters();

        // The cache is read even when an update is forced, because a cached entry may still win
        // the timestamp comparison below.
        ManagedServiceInstance cached = getFromInstanceCache(id);

        if (!forceCacheUpdate && cached != null && cached.getStatus() != null && cached.getStatus().isFinal()) {
            return cached;
        }

        // Two remote queries per call, one for the tenant's filtered bindings and one for its
        // instances in this plan.
        List<SMServiceBindingImpl> retrievedBindings = findServiceBindingsForTenant(id);

        List<SMServiceInstanceImpl> retrievedInstances = findServiceInstancesForTenant(id, true);

        // Without bindings the cache entry is dropped first. The method returns null only when the
        // tenant also has no instance.
        if ((retrievedBindings == null) || (retrievedBindings.isEmpty())) {
            removeFromInstanceCache(id);

            if ((retrievedInstances == null) || (retrievedInstances.isEmpty())) return null;

            if (retrievedInstances.size() > 1)  {
                LOGGER.error(String.format("duplicate instances found for tenant '%s'", id));
            }

            // With duplicates the oldest instance by creation time is the one used for status or a
            // new binding.
            SMServiceInstanceImpl serviceInstance = getOldestServiceInstance(retrievedInstances);

            // A not-ready instance yields a placeholder that is not cached. It shows
            // CREATION_FAILED when the last operation's state is "failed", and
            // CREATION_IN_PROGRESS otherwise, including when there is no last operation.
            if (!serviceInstance.isReady()) {
                OperationStatus operationStatus;
                if (serviceInstance.getLastOperation() == null) {
                    operationStatus = OperationStatus.CREATION_IN_PROGRESS;
                } else {
                    operationStatus = serviceInstance.getLastOperation().getState().equals("failed") ?
                        OperationStatus.CREATION_FAILED : OperationStatus.CREATION_IN_PROGRESS;
                }
                return createFailureServiceInstance(id, "instance " + operationStatus.getName(),
                    operationStatus, null);
            } else {
                ManagedServiceInstance msi;
                if (createBindingIfMissing) {
                    try {
                        // A binding is created only for a ready instance. A creation failure
                        // becomes a CREATION_FAILED placeholder that is returned without
                        // instances, while success is cached if its status is a success.
                        msi = creationHandler.createManagedServiceBinding(id, bindingParameters, serviceInstance, getCreateManagedInstanceSpec());
                    } catch (ImClientException e) {
                        return createFailureServiceInstance(id, "failed to create service binding", OperationStatus.CREATION_FAILED, e);
                    }
                    putToInstanceCache(id, msi);
                } else {
                    msi= createFailureServiceInstance(id, "service binding for tenant " + id + " not found", OperationStatus.CREATION_FAILED, new ImClientException("service binding not found"));
                }
                ((ManagedServiceInstanceImpl) msi).setServiceInstances(new ArrayList<>(retrievedInstances));
                return msi;
            }

        }

        // Building needs a non-empty binding list, which this branch guarantees.
        ManagedServiceInstanceImpl msi = createManagedServiceInstance(retrievedInstances, retrievedBindings);

        // Comparison uses binding update times in epoch milliseconds. A cached 1000 against a
        // fresh 1000 keeps the cached object, so a forced refresh replaces the entry only when the
        // chosen binding changed later.
        if (cached != null && cached.getUpdatedOnTimestamp() >= msi.getUpdatedOnTimestamp()) {
            return cached;
        }

        putToInstanceCache(id, msi);

        return msi;
    }

    /**
     * Deterministic name: SHA-256 over plan id, "_" and tenant id, Base64-encoded, giving a
     * 44-character string that is the same for every call with the same plan and tenant.
     */
    String getServiceInstanceName(String servicePlanId, String id)
        throws ImClientException {

        byte[] hash = DigestUtils.sha256(servicePlanId + "_" + id);
        return Base64.encodeBase64String(hash);
    }

    /**
     * Picks the newest ready binding, or else the newest of all, so bindings must be non-empty or
     * the Optional get throws. The instance matching the binding's instance id may be null, for
     * example when the instance list is empty.
     */
    ManagedServiceInstanceImpl createManagedServiceInstance(List<SMServiceInstanceImpl> serviceInstances, List<SMServiceBindingImpl> bindings) {
        Optional<SMServiceBindingImpl> lastReadyBinding = bindings.stream()
            .filter(SMServiceBindingImpl::isReady).max(Comparator.comparing(SMServiceBindingImpl::getCreatedAt));
        Optional<SMServiceBindingImpl> lastCreatedBinding =
            bindings.stream().max(Comparator.comparing(SMServiceBindingImpl::getCreatedAt));
        SMServiceBindingImpl binding = lastReadyBinding.orElseGet(lastCreatedBinding::get);
        SMServiceInstanceImpl serviceInstance = getServiceInstanceById(serviceInstances, binding.getServiceInstanceId());

        ManagedServiceInstanceImpl msi = new ManagedServiceInstanceImpl();
        // The managed id is taken from the chosen binding's first tenant label, which the filter
        // and grouping steps guarantee exists on the grouped paths.
        msi.setId(binding.getLabels().get(TENANT_LABEL_KEY)[0]);
        msi.setCredentials(binding.getCredentials());
        msi.setUpdatedOnTimestamp(binding.getUpdatedAt().toInstant().toEpochMilli());
        msi.setBindingCreatedOnTimestamp(binding.getCreatedAt().toInstant().toEpochMilli());
        // Offering and plan names are read from the fields, not the getters, so no resolution is
        // triggered here.
        msi.setLabel(serviceOfferingName);
        msi.setPlan(servicePlanName);
        msi.setTags(serviceTags);
        msi.setOperationStatus(computeBindingStatus(binding));
        msi.setBindings(bindings);
        msi.setBinding(binding);
        msi.setServiceInstances(serviceInstances);
        msi.setServiceInstance(serviceInstance);
        return msi;
    }

    /**
     * The server-side label query selects the tenant, and the plan and client-library labels are
     * then checked locally. An empty result gives an immutable empty list.
     */
    List<SMServiceBindingImpl> findServiceBindingsForTenant(String id) throws ImClientException {
        String labelQuery = String.format("%s eq '%s'", TENANT_LABEL_KEY, id);
        SMItems<SMServiceBindingImpl> retrievedBindings =
            smRestClientWrapper.getServiceBindings(labelQuery, null, true,
                String.format("Retrieving service bindings of service '%s', plan '%s' for id '%s'",
                    getServiceOfferingName(), getServicePlanName(), id));
        if ((retrievedBindings == null) || (retrievedBindings.getNumItems() == 0)) {
            return Collections.emptyList();
        }
        return filterBindingsByIMLabelAndPlan(retrievedBindings, getServicePlanId());
    }

    /**
     * Catalog lookup for custom-plan clients with an empty data center, which also matches the key
     * getCacheKey later reads. It sets serviceTags as a side effect.
     */
    private String fetchServicePlanId() throws ImClientException {
        SMServiceOffering serviceOffering = getServiceOffering(serviceOfferingName, "");
        String serviceOfferingId = serviceOffering.getId();
        serviceTags = serviceOffering.getTags();

        SMServicePlan servicePlan = getServicePlan(serviceOfferingId, servicePlanName);
        return servicePlan.getId();
    }

    /**
     * Old bindings are listed before the new one is created so the new binding cannot end up in
     * the delete list. Then the new binding is created and cached, the old ones are deleted and
     * polled one by one, and the cached copy is trimmed to the newest binding.
     */
    private void deleteOldBindingsAndCreateNewMSI(RebindOptions rebindOptions, String id, SMServiceInstanceImpl si) throws ImClientException {
        Map<String, Object> bindingParameters = (null != rebindOptions ? rebindOptions.binding_parameters : null);
        boolean deleteOldBindings = false;
        List<SMServiceBindingImpl> oldBindings = Collections.emptyList();

        // Unless keepPreviousBindings is set, the old bindings are collected and marked for
        // deletion; null options mean delete.
        if ((rebindOptions == null) || (!rebindOptions.keepPreviousBindings)) {
            oldBindings = findServiceBindingsForTenant(id);
            deleteOldBindings = true;
        }

        ManagedServiceInstanceImpl msi = (ManagedServiceInstanceImpl) creationHandler
            .createManagedServiceBinding(id, bindingParameters, si, getCreateManagedInstanceSpec());

        // Cached before old bindings are deleted, so a failure during deletion still leaves the
        // new binding cached.
        putToInstanceCache(id, msi);

        for (SMServiceBindingImpl sb : oldBindings) {
            RestResponse deleteBindingResponse = smRestClientWrapper.deleteServiceBinding(sb,
                String.format("Deleting during rebinding old managed service binding of service '%s', plan '%s' with id '%s'",
                    getServiceOfferingName(), getServicePlanName(), sb.getId()));
            if (deleteBindingResponse != null) {
                smRestClientWrapper.pollSMOperation(deleteBindingResponse);
            }
        }

        // With previous bindings kept, the managed instance keeps the full binding list returned
        // by the handler.
        if (!deleteOldBindings) {
            return;
        }

        // After deletion only the newest binding is kept in the managed instance and recached, so
        // the cached entry no longer lists deleted bindings.
        Optional<ServiceBinding> lastMsiBinding = msi.getBindings().stream().max(Comparator.comparing(ServiceBinding::getCreatedAt));
        if (!lastMsiBinding.isPresent()) {
            return;
        }

        List<SMServiceBindingImpl> newBindingsAsList = new ArrayList<>();
        newBindingsAsList.add((SMServiceBindingImpl) lastMsiBinding.get());
        msi.setBindings(newBindingsAsList);

        putToInstanceCache(id, msi);
    }

    /**
     * Deletes sequentially, polling each response before the next request. The first failure stops
     * the loop and leaves the remaining bindings in place.
     */
    private void deleteBindings(List<SMServiceBindingImpl> bindingsToBeDeleted) throws ImClientException {
        for (SMServiceBindingImpl sb : bindingsToBeDeleted) {
            RestResponse deleteBindingResponse = smRestClientWrapper.deleteServiceBinding(sb,
                String.format("Deleting old binding of service '%s', plan '%s' with id '%s'",
                    getServiceOfferingName(), getServicePlanName(), sb.getId()));
            if (deleteBindingResponse != null) {
                smRestClientWrapper.pollSMOperation(deleteBindingResponse);
            }
        }
    }

    /**
     * Linear search that returns null when no instance has the given id, which
     * createManagedServiceInstance tolerates.
     */
    private SMServiceInstanceImpl getServiceInstanceById(List<SMServiceInstanceImpl> instances, String serviceInstanceId) {
        for (SMServiceInstanceImpl instance : instances) {
            if (instance.getId() != null && instance.getId().equals(serviceInstanceId)) {
                return instance;
            }
        }
        return null;
    }

    /**
     * Returns a new list so callers cannot modify the cache, and an empty list when this client
     * has no inner map.
     */
    private List<ManagedServiceInstance> getManagedInstancesFromCache() {
        Map<String, ManagedServiceInstance> bindingCache = managedInstanceCache.get(getCacheKey());
        if(bindingCache == null) {
            return new ArrayList<>();
        } else {
            return new ArrayList<>(bindingCache.values());
        }
    }

    /**
     * Requires exactly one matching plan. The checked exception is wrapped to leave
     * computeIfAbsent and unwrapped into ImClientException, and a failed lookup stores nothing, so
     * the next call asks the catalog again.
     */
    private SMServicePlan getServicePlan(String serviceOfferingId, String servicePlanName) throws ImClientException{
        try {
            // The key is a plain concatenation, for example offering id "off1" and plan "small"
            // give "off1small", the same key getCacheKey rebuilds.
            return servicePlansCache.computeIfAbsent(serviceOfferingId + servicePlanName, key -> {
                SMItems<SMServicePlan> servicePlans;
                try {
                    servicePlans = smRestClientWrapper.getServicePlansByNameAndOfferingId(serviceOfferingId,
                        servicePlanName);
                    if (null == servicePlans || servicePlans.getNumItems() == 0) {
                        throw new ImClientException(
                            String.format("No service plans with catalog_name '%s' found!", servicePlanName));
                    } else if (servicePlans.getNumItems() > 1) {
                        throw new ImClientException(
                            String.format("Too many service plans with catalog_name '%s' found!", servicePlanName));
                    }
                } catch (ImClientException e) {
                    throw new RuntimeException(e);
                }
                return servicePlans.getItems()[0];
            });
        } catch (RuntimeException e) {
            throw new ImClientException(e);
        }
    }

    /**
     * Same memoizing pattern as getServicePlan, keyed by offering name plus data center and
     * requiring exactly one match.
     */
    private SMServiceOffering getServiceOffering(String offeringName, String dataCenter) throws ImClientException {
        try {
            return serviceOfferingsCache.computeIfAbsent(offeringName + dataCenter, key -> {
                try {
                    SMItems<SMServiceOffering> serviceOfferings =
                        smRestClientWrapper.getServiceOfferingsByNameAndDataCenter(offeringName, dataCenter);
                    if (null == serviceOfferings || serviceOfferings.getNumItems() == 0) {
                        throw new ImClientException(
                            String.format("No service offerings with catalog_name '%s' and data_center '%s' found!", offeringName, dataCenter));
                    } else if (serviceOfferings.getNumItems() > 1) {
                        throw new ImClientException(
                            String.format("Too many service offerings with catalog_name '%s' and data_center '%s' found!", offeringName, dataCenter));
                    }
                    return serviceOfferings.getItems()[0];
                } catch (ImClientException e1) {
                    throw new RuntimeException(e1);
                }
            });
        } catch (RuntimeException e) {
            throw new ImClientException(e);
        }
    }

    /**
     * Keeps a binding only when its plan label has exactly one value equal to servicePlanId and
     * its client-library label has exactly one value equal to CLIENT_LIB_LABEL_VALUE. Bindings
     * without labels are dropped.
     */
    private List<SMServiceBindingImpl> filterBindingsByIMLabelAndPlan(SMItems<SMServiceBindingImpl> serviceBindings, String servicePlanId) {
        return Arrays.stream(serviceBindings.getItems())
            .filter(serviceBinding -> {
                    if ((serviceBinding.getLabels() == null) || (serviceBinding.getLabels().get(SERVICE_PLAN_ID_LABEL_KEY) == null)
                        || (serviceBinding.getLabels().get(SERVICE_PLAN_ID_LABEL_KEY).length != 1) ||
                        (!serviceBinding.getLabels().get(SERVICE_PLAN_ID_LABEL_KEY)[0].equals(servicePlanId))) {
                        LOGGER.info("required service plan id label not found. filtering service binding {}", serviceBinding.getId());
                        return false;
                    }
                    if ((serviceBinding.getLabels().get(CLIENT_LIB_LABEL_KEY) != null) && (serviceBinding.getLabels().get(CLIENT_LIB_LABEL_KEY).length == 1) &&
                        (serviceBinding.getLabels().get(CLIENT_LIB_LABEL_KEY)[0].equals(CLIENT_LIB_LABEL_VALUE))) {
                        return true;
                    }
                    LOGGER.info("required client lib label not found. filtering service binding {}", serviceBinding.getId());
                    return false;
                }
            ).collect(Collectors.toList());
    }

    /**
     * Ready means CREATION_SUCCEEDED, a last operation in state "failed" means CREATION_FAILED,
     * and anything else, including no last operation, means CREATION_IN_PROGRESS.
     */
    private OperationStatus computeBindingStatus(SMServiceBindingImpl binding) {
        if (binding.isReady()) {
            return OperationStatus.CREATION_SUCCEEDED;
        }
        SMOperation lastOperation = binding.getLastOperation();
        if (lastOperation != null && lastOperation.getState().equals("failed")) {
            return OperationStatus.CREATION_FAILED;
        }
        return OperationStatus.CREATION_IN_PROGRESS;

    }

    /**
     * Creates a new single-thread executor for each call. The returned Future is discarded, so an
     * exception thrown by the task is not observed by anyone.
     */
    private void executeNonBlocking(Runnable runnable) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(runnable);
        // the submitted task still runs; the worker thread ends afterwards
        executor.shutdown();
    }

    /**
     * The plan id is read first because resolving it can also load the offering and set
     * serviceTags, which are read last so the spec gets them.
     */
    private CreateManagedInstanceSpec getCreateManagedInstanceSpec() throws ImClientException {
        CreateManagedInstanceSpec spec = new CreateManagedInstanceSpec();
        spec.servicePlanId = getServicePlanId();
        spec.serviceOfferingName = getServiceOfferingName();
        spec.servicePlanName = getServicePlanName();
        spec.serviceTags = serviceTags;
        return spec;
    }

    /**
     * Custom-plan keys are rebuilt from the catalog caches and are "" until both offering and plan
     * have been looked up. Otherwise the key is instance id "!" plan id, and while servicePlanId
     * is null it formats as "null".
     */
    private String getCacheKey() {
        if(useCustomPlan) {
            SMServiceOffering offering = serviceOfferingsCache.get(serviceOfferingName);
            if(offering == null) {
                return "";
            } 
            SMServicePlan plan = servicePlansCache.get(offering.getId() + servicePlanName);
            if(plan == null) {
                return "";
            }
            return String.format("%s!%s", serviceInstanceId, plan.getId());
        }
        return String.format("%s!%s", serviceInstanceId, servicePlanId);
    }

    /**
     * Removes only this client's inner map, leaving other clients' entries in the static cache.
     */
    private void clearInstanceCacheForClient() {
        managedInstanceCache.remove(getCacheKey());
        LOGGER.info("Cleared instance cache for client '{}'", getCacheKey());
    }

    /**
     * Combines a tenant label query with a plan field query, and passes treatNotFoundAsNull
     * through to the wrapper. A non-empty result comes back as a fixed-size list view over the
     * returned array.
     */
    private List<SMServiceInstanceImpl> findServiceInstancesForTenant(String id, boolean treatNotFoundAsNull)
        throws ImClientException {
        String labelQuery = String.format("%s eq '%s'", TENANT_LABEL_KEY, id);
        String fieldQuery = String.format("%s eq '%s'", SERVICE_PLAN_ID_FIELD_NAME, getServicePlanId());
        SMItems<SMServiceInstanceImpl> retrievedInstances =
            smRestClientWrapper.getServiceInstances(labelQuery, fieldQuery, treatNotFoundAsNull,
                String.format("Retrieving service instance of service '%s', plan '%s' for id '%s' by querying for label '%s'",
                    getServiceOfferingName(), getServicePlanName(), id, TENANT_LABEL_KEY));
        if ((retrievedInstances == null) || (retrievedInstances.getNumItems() == 0)) {
            return Collections.emptyList();
        }
        return Arrays.asList(retrievedInstances.getItems());
    }

    /**
     * Picks the minimum creation time. Callers must pass a non-empty list, otherwise the Optional
     * get throws.
     */
    private SMServiceInstanceImpl getOldestServiceInstance(List<SMServiceInstanceImpl> serviceInstances) {
        Optional<SMServiceInstanceImpl> oldestInstance =
            serviceInstances.stream().min(Comparator.comparing(SMServiceInstanceImpl::getCreatedAt));
        return oldestInstance.get();
    }

    /**
     * Returns null when the tenant has no instance, and logs duplicates but still returns the
     * oldest instance.
     */
    private SMServiceInstanceImpl findServiceInstanceForTenant(String id, boolean treatNotFoundAsNull)
        throws ImClientException {
        List<SMServiceInstanceImpl> retrievedInstances = findServiceInstancesForTenant(id, treatNotFoundAsNull);
        if ((retrievedInstances == null) || (retrievedInstances.isEmpty())) return null;
        if (retrievedInstances.size() > 1) {
            LOGGER.error(String.format("duplicate instances found for tenant '%s'", id));
        }
        return getOldestServiceInstance(retrievedInstances);
    }

    private void renameId(String sourceId,String targetId, boolean swapTenant) throws ImClientException {
        // Always throws, whatever the swap flag.
        throw new ImClientException(
            "Managed instance renaming is not yet supported with Service Manager");
    }

    /**
     * Placeholder with only id, status and message set, so its bindings, credentials and instances
     * stay unset unless the caller adds them. With a cause the message reads "text: cause
     * message".
     */
    private ManagedServiceInstanceImpl createFailureServiceInstance(String id, String errorText, OperationStatus status, Exception e) {
        ManagedServiceInstanceImpl instanceImpl = new ManagedServiceInstanceImpl();
        instanceImpl.setId(id);
        instanceImpl.setOperationStatus(status);
        instanceImpl.setFailedMessage(errorText + (e == null ? "" : ": " + e.getMessage()));
        return instanceImpl;
    }

    static class CreateManagedBindingBody {
        String service_instance_id;
        String name;
        Map<String, Object> parameters;
        Map<String, String[]> labels;
    }

    /**
     * Built fresh by getCreateManagedInstanceSpec for each creation, so the handlers see the plan
     * settings as they were at that call.
     */
    static class CreateManagedInstanceSpec {
        String servicePlanName;
        String servicePlanId;
        String serviceOfferingName;
        List<String> serviceTags;
    }

}
