/*
 * Creates a tenant's managed service instance and its binding through the Service Manager REST
 * wrapper owned by ServiceManagerClientImpl. createManagedInstance provisions the instance and
 * waits for it, then createManagedServiceBinding creates a binding labelled with the tenant and
 * plan. It waits for that binding too, reads back the tenant's bindings and lets clientImpl
 * assemble them with the instance into a ManagedServiceInstance. Every REST call is followed by
 * pollSMOperation, so the steps run strictly in order.
 */
package com.sap.xsa.core.instancemanager.client.impl.servicemanager;

import com.sap.xsa.core.instancemanager.client.ImClientException;
import com.sap.xsa.core.instancemanager.client.ImClientOperationException;
import com.sap.xsa.core.instancemanager.client.ImClientTimeoutException;
import com.sap.xsa.core.instancemanager.client.InstanceCreationOptions;
import com.sap.xsa.core.instancemanager.client.ManagedServiceInstance;
import com.sap.xsa.core.instancemanager.client.impl.servicemanager.dtos.SMServiceBindingImpl;
import com.sap.xsa.core.instancemanager.client.impl.servicemanager.dtos.SMServiceInstanceImpl;
import com.sap.xsa.core.instancemanager.util.RestResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagedInstanceCreationHandler
{
  private static final Logger LOGGER = LoggerFactory.getLogger(ManagedInstanceCreationHandler.class.getName());

  /**
   * Supplies the plan id, the names, the REST wrapper and the final assembly of the result.
   */
  private ServiceManagerClientImpl clientImpl;

  public ManagedInstanceCreationHandler(final ServiceManagerClientImpl clientImpl)
  {
    this.clientImpl = clientImpl;
  }

  public ManagedServiceInstance createManagedInstance(final String id, final InstanceCreationOptions creationOptions,
      ServiceManagerClientImpl.CreateManagedInstanceSpec instanceSpec, final int timeout) throws ImClientException,
      ImClientOperationException, ImClientTimeoutException
  {
    // create managed service instance
    final SMServiceInstanceImpl serviceInstance = createServiceInstance(id, creationOptions);

    // Null options mean the binding is requested with null parameters.
    Map<String, Object> bindingParameters = null != creationOptions ? creationOptions.getBindingParameters() : null;

    // The binding needs the new instance's id, so the instance must be created and polled before
    // this call.
    return createManagedServiceBinding(id, bindingParameters, serviceInstance, instanceSpec);
  }

  /**
   * Can be called with an existing instance; only the binding is created here.
   */
  public ManagedServiceInstance createManagedServiceBinding(final String id, Map<String, Object> bindingParameters,
      SMServiceInstanceImpl serviceInstance, final ServiceManagerClientImpl.CreateManagedInstanceSpec instanceSpec)
      throws ImClientException
  {
    // get the ready service instance, create the service binding and add it to service instance
    final List<SMServiceBindingImpl> bindings =
        createServiceBinding(id, bindingParameters, serviceInstance.getId(), instanceSpec);

    // build ManagedServiceInstance instance and return this instance
    return clientImpl.createManagedServiceInstance(Collections.singletonList(serviceInstance), bindings);
  }

  private List<SMServiceBindingImpl> createServiceBinding(final String id, Map<String, Object> mapBindingParams,
      final String serviceInstanceId, final ServiceManagerClientImpl.CreateManagedInstanceSpec instanceSpec)
      throws ImClientException
  {
    // getting JSON document for publishing to SM REST API
    final ServiceManagerClientImpl.CreateManagedBindingBody bindingCreationRequest =
        new ServiceManagerClientImpl.CreateManagedBindingBody();
    bindingCreationRequest.service_instance_id = serviceInstanceId;
    // A random UUID name keeps repeated bindings on the same instance from clashing by name.
    bindingCreationRequest.name = UUID.randomUUID().toString();
    bindingCreationRequest.parameters = mapBindingParams;
    final Map<String, String[]> labels = new HashMap<>();
    // Each label maps to an array of values. The tenant_id label ties the binding to the caller's
    // id.
    labels.put("tenant_id", new String[] { id });
    labels.put("service_plan_id", new String[] { instanceSpec.servicePlanId });
    labels.put("managing_client_lib", new String[] { "instance-manager-client-lib" });
    bindingCreationRequest.labels = labels;

    // The response is polled before the binding list is read, so the list already contains the new
    // binding.
    final RestResponse response =
        clientImpl.getSmRestClientWrapper().createServiceBinding(bindingCreationRequest,
            String.format(
                "Creating managed service binding of service '%s', plan '%s' for id '%s'",
                instanceSpec.serviceOfferingName, instanceSpec.servicePlanName, id));

    // poll for success and get binding
    clientImpl.getSmRestClientWrapper().pollSMOperation(response);

    // pick up bindings of the tenant from the binding list
    return clientImpl.findServiceBindingsForTenant(id);
  }

  @SuppressWarnings("unchecked")
  private SMServiceInstanceImpl createServiceInstance(final String id, final InstanceCreationOptions creationOptions)
      throws ImClientException
  {
    try {
      Map<String, Object> provisioningParams = null;
      if (creationOptions != null)
        provisioningParams = creationOptions.getProvisioningParameters();

      // create the managed service instance using the Service Manager REST API
      // start service instance creation
      final CreateManagedInstanceBody jsonBody = new CreateManagedInstanceBody();
      // The instance name is derived from the plan id and the tenant id.
      jsonBody.service_plan_id = clientImpl.getServicePlanId();
      jsonBody.name = clientImpl.getServiceInstanceName(clientImpl.getServicePlanId(), id);

      // Null or empty provisioning parameters are left out of the request rather than sent as an
      // empty map.
      if (null != provisioningParams && !provisioningParams.isEmpty()) {
        jsonBody.parameters = provisioningParams;
      }

      final Map<String, String[]> labels = new HashMap<>();
      // ManagedInstanceDeletionHandler later finds the tenant's instances by querying this
      // tenant_id label together with the plan id.
      labels.put("tenant_id", new String[] { id });
      jsonBody.labels = labels;

      final RestResponse serviceInstanceResponse =
          clientImpl.getSmRestClientWrapper().createServiceInstance(jsonBody,
              String.format("Creating managed service instance of service '%s', plan '%s' for id '%s'",
                  clientImpl.getServiceOfferingName(), clientImpl.getServicePlanName(), id));

      // Polling returns the id of the created instance, which is then used to fetch the full
      // instance.
      final String serviceInstanceId = clientImpl.getSmRestClientWrapper().pollSMOperation(serviceInstanceResponse);

      return clientImpl.getSmRestClientWrapper().getServiceInstance(serviceInstanceId,
          String.format("getting service instance with id '%s'", serviceInstanceId));

    } catch (ImClientException imcex) {
      // The error is logged and rethrown unchanged, so callers still see the original exception.
      LOGGER.error(imcex.getMessage());
      throw imcex;
    }
  }

  /**
   * Fields are named after the JSON properties of the instance creation request.
   */
  static class CreateManagedInstanceBody
  {
    String service_plan_id;
    String name;
    Map<String, Object> parameters;
    Map<String, String[]> labels;
  }
}
