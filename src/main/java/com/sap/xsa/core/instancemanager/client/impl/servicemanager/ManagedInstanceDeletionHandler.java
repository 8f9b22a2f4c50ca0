/*
 * Deletes managed service instances through the Service Manager REST wrapper, removing every
 * binding of an instance before the instance itself. Deletion by tenant id finds instances by
 * their tenant_id label and the client's plan id. For each instance it lists the bindings by
 * service_instance_id and deletes and polls each one, then deletes and polls the instance.
 * Deletion by instance object skips the lookup. A tenant with no instances is only logged, while
 * any failure stops the sequence and propagates.
 */
package com.sap.xsa.core.instancemanager.client.impl.servicemanager;

import com.sap.xsa.core.instancemanager.client.ImClientException;
import com.sap.xsa.core.instancemanager.client.SMServiceInstance;
import com.sap.xsa.core.instancemanager.client.impl.servicemanager.dtos.SMItems;
import com.sap.xsa.core.instancemanager.client.impl.servicemanager.dtos.SMServiceBindingImpl;
import com.sap.xsa.core.instancemanager.client.impl.servicemanager.dtos.SMServiceInstanceImpl;
import com.sap.xsa.core.instancemanager.util.RestResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagedInstanceDeletionHandler
{
  private static final Logger LOGGER = LoggerFactory.getLogger(ManagedInstanceDeletionHandler.class.getName());

  private ServiceManagerClientImpl clientImpl;

  public ManagedInstanceDeletionHandler(final ServiceManagerClientImpl clientImpl)
  {
    this.clientImpl = clientImpl;
  }

  /**
   * Delegates to the id-based variant, which looks the instances up itself.
   */
  public void deleteManagedInstance(final String id, final int timeout) throws ImClientException
  {
    // delete the managed service instance using the Service Manager REST API
    deleteManagedInstance(id);
  }
  
  /**
   * The instance is cast to SMServiceInstanceImpl before deletion, so any other SMServiceInstance
   * implementation raises ClassCastException once its bindings are gone.
   */
  public void deleteManagedInstance(final SMServiceInstance serviceInstance) throws ImClientException {
    final SMItems<SMServiceBindingImpl> retrievedBindings = retrievedServiceBindings(serviceInstance.getId());

    // delete all service bindings of the service instance
    if (retrievedBindings != null && retrievedBindings.getNumItems() > 0) {
      // Bindings go first. A failed binding deletion throws out of the loop before the instance is
      // touched.
      for (final SMServiceBindingImpl binding : retrievedBindings.getItems()) {
        deleteServiceBinding(binding);
      }
    }
    
    try {
      deleteServiceInstance((SMServiceInstanceImpl) serviceInstance);
      LOGGER.info("service instance with id '{}' deleted successfully", serviceInstance.getId());
    } 
    catch (ImClientException imcex) {
      LOGGER.error(imcex.getMessage());
      throw imcex;
    }
  }

  private void deleteManagedInstance(final String id) throws ImClientException
  {
    final SMItems<SMServiceInstanceImpl> retrievedInstances = retrievedServiceInstances(id);

    // A null or empty lookup result is logged as nothing to delete and raises no exception.
    if (retrievedInstances != null && retrievedInstances.getNumItems() > 0) {
      // delete the instances and all their bindings
      for (final SMServiceInstanceImpl serviceInstance : retrievedInstances.getItems()) {
        // first obtain the service instance id of the service instance to be deleted
        final String serviceInstanceId = serviceInstance.getId();

        // now delete all bindings of the service instance
        final SMItems<SMServiceBindingImpl> retrievedBindings = retrievedServiceBindings(serviceInstanceId);

        // delete all service bindings of the service instance
        if (retrievedBindings != null && retrievedBindings.getNumItems() > 0) {
          for (final SMServiceBindingImpl binding : retrievedBindings.getItems()) {
            deleteServiceBinding(binding);
          }
        }
        try {
          // Instances are processed one by one. If one deletion fails, the remaining instances in
          // the list are left in place.
          deleteServiceInstance(serviceInstance);
          LOGGER.info("Managed service instance with label tenant id '{}' deleted successfully", id);
        } catch (ImClientException imcex) {
          LOGGER.error(imcex.getMessage());
          throw imcex;
        }
      }
    } else {
      LOGGER.info("Managed service instance with id '{}' not available. No need to delete.", id);
    }
  }

  private SMItems<SMServiceInstanceImpl> retrievedServiceInstances(final String id) throws ImClientException {
    // Restricting the query to the client's plan leaves instances with the same tenant label under
    // other plans untouched. For tenant t1 the label query becomes tenant_id eq 't1'.
    final String fieldQuery = String.format("%s eq '%s'", "service_plan_id", clientImpl.getServicePlanId());
    final String labelQuery = String.format("%s eq '%s'", "tenant_id", id);
    return clientImpl.getSmRestClientWrapper().getServiceInstances(labelQuery, fieldQuery, true,
        String.format("Retrieving service instance with tenant id label '%s'", id));
  }
  
  private void deleteServiceInstance(final SMServiceInstanceImpl serviceInstance) throws ImClientException {
    final RestResponse deleteInstanceResponse =
        clientImpl.getSmRestClientWrapper().deleteServiceInstance(serviceInstance,
            String.format("Deleting service instance '%s'", serviceInstance.getId()));

    // A null response means there is no operation to wait for, so polling is skipped.
    if (deleteInstanceResponse != null) {
      // wait for service instance deletion
      clientImpl.getSmRestClientWrapper().pollSMOperation(deleteInstanceResponse);
    }
  }

  private SMItems<SMServiceBindingImpl> retrievedServiceBindings(final String serviceInstanceId)
      throws ImClientException
  {
    final String fieldQuery = String.format("%s eq '%s'", "service_instance_id", serviceInstanceId);
    // Bindings are selected by the field query alone; no label query is sent.
    return clientImpl.getSmRestClientWrapper().getServiceBindings(null, fieldQuery, true,
        String.format("Retrieving service bindings of service instance '%s'", serviceInstanceId));
  }

  private void deleteServiceBinding(final SMServiceBindingImpl binding) throws ImClientException {
    final RestResponse deleteBindingResponse =
        clientImpl.getSmRestClientWrapper().deleteServiceBinding(binding,
            String.format("Deleting service binding %s of service instance '%s'", binding.getId(),
                binding.getServiceInstanceId()));

    // As with instances, polling happens only when a response was returned.
    if (deleteBindingResponse != null) {
      // wait for service binding deletion
      clientImpl.getSmRestClientWrapper().pollSMOperation(deleteBindingResponse);
    }
  }
}
