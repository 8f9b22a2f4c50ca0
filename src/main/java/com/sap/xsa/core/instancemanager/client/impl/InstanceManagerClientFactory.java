/*
 * Builds Instance Manager clients either from an explicit base URL and credentials or from service
 * instances parsed out of a VCAP_SERVICES definition. For the VCAP route, the code loads
 * ServiceInstanceImpl by name and calls its static parser through reflection. It then reads each
 * resulting ServiceInstance's managedUrl, user and password fields through reflection and passes
 * them to the URL-and-credentials path. getInstances chains these two steps, while
 * getServiceAccess separately wraps one managed instance. All methods are static and keep no
 * state.
 */
package com.sap.xsa.core.instancemanager.client.impl;

import com.sap.xsa.core.instancemanager.client.ImClientException;
import com.sap.xsa.core.instancemanager.client.InstanceManagerClient;
import com.sap.xsa.core.instancemanager.client.ManagedServiceInstance;
import com.sap.xsa.core.instancemanager.client.ServiceAccess;
import com.sap.xsa.core.instancemanager.client.ServiceInstance;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The Instance Manager client factory to create the client instance.
 */
public class InstanceManagerClientFactory {

	/**
	 * Creates an {@link InstanceManagerClient} from the given parameters.
	 * 
	 * @param instanceManagerBaseUrl
	 *            the Instance Manager base url
	 * @param user
	 *            the Instance Manager user
	 * @param password
	 *            the Instance Manager password
	 * @return an {@link InstanceManagerClient} created from the given parameters.
	 * @throws ImClientException
	 */
	public static InstanceManagerClient getInstance(String instanceManagerBaseUrl, String user, String password)
			throws ImClientException {
		// Every client is built here; the constructor checks the URL and throws ImClientException
		// when it splits into fewer than three parts.
		return new InstanceManagerClientImpl(instanceManagerBaseUrl, user, password);
	}

	/**
	 * Retrieves all XSA Instance Manager Service Instances from definition of VCAP_SERVICES.
	 * 
	 * @param vcapServicesDefinition
	 *            the definition of VCAP_SERVICES
	 * @return all XSA Instance Manager Service Instances found the VCAP_SERVICES definition.
	 * @throws ImClientException
	 * @throws ClassNotFoundException
	 */
	@SuppressWarnings("unchecked")
	public static List<ServiceInstance> getServicesFromVCAP(String vcapServicesDefinition)
			throws ClassNotFoundException, ImClientException {

		// The class is loaded by name at runtime, so a missing class reaches the caller as
		// ClassNotFoundException rather than being wrapped.
		Class<?> implClass = Class.forName("com.sap.xsa.core.instancemanager.client.impl.ServiceInstanceImpl");
		try {
			Method method = implClass.getMethod("parseInstancesFromVCAP", String.class);
			// The null target works because parseInstancesFromVCAP is looked up as a static method
			// taking one String.
			return (List<ServiceInstance>) method.invoke(null, vcapServicesDefinition);

		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException e) {
			throw new RuntimeException("Failed to create service instances", e);
		} catch (InvocationTargetException e) {
			// An ImClientException thrown by the parser is unwrapped and rethrown as-is, so
			// callers see the parser's own message; any other cause becomes a RuntimeException.
			if (e.getTargetException() instanceof ImClientException)
				throw (ImClientException) e.getTargetException();
			throw new RuntimeException("Failed to create service instances", e);
		}
	}

	/**
	 * Creates an {@link InstanceManagerClient} from the given {@link ServiceInstance} which is retrieved from a XSA
	 * Instance Manager Service Instance.
	 * 
	 * @param serviceInstance
	 *            The {@link ServiceInstance} which is retrieved from a XSA Instance Manager Service Instance.
	 * @return the {@link InstanceManagerClient} created from the given {@link ServiceInstance}
	 * @throws ClassNotFoundException
	 * @throws ImClientException
	 */
	public static InstanceManagerClient getInstance(ServiceInstance serviceInstance)
			throws ClassNotFoundException, ImClientException {
		Class<?> implClass = serviceInstance.getClass();
		String managedUrl;
		String user;
		String password;
		try {

			// getDeclaredField only finds fields declared on the exact runtime class, not
			// inherited ones, so an instance of a subclass would fail here.
			Field field = implClass.getDeclaredField("managedUrl");
			field.setAccessible(true);
			managedUrl = (String) field.get(serviceInstance);

			field = implClass.getDeclaredField("user");
			field.setAccessible(true);
			user = (String) field.get(serviceInstance);

			field = implClass.getDeclaredField("password");
			field.setAccessible(true);
			password = (String) field.get(serviceInstance);

		} catch (Exception ex) {
			// Any reflection failure ends up here, including a field whose value is not a String;
			// the original exception is not attached as cause.
			throw new ImClientException("Failed to access fields of ServiceInstanceImpl via reflection");
		}

		return getInstance(managedUrl, user, password);
	}

	/**
	 * Retrieves all XSA Instance Manager Service Instances from definition of VCAP_SERVICES and creates the
	 * corresponding {@link InstanceManagerClient}.
	 * 
	 * @param vcapServicesDefinition
	 *            the definition of VCAP_SERVICES
	 * @return the {@link InstanceManagerClient}s created from all retrieved XSA Instance Manager Service Instances
	 *         found the VCAP_SERVICES definition.
	 * @throws ClassNotFoundException
	 * @throws ImClientException
	 */
	public static List<InstanceManagerClient> getInstances(String vcapServicesDefinition)
			throws ClassNotFoundException, ImClientException {
		List<InstanceManagerClient> clients = new ArrayList<InstanceManagerClient>();

		List<ServiceInstance> services = getServicesFromVCAP(vcapServicesDefinition);

		// One client is made per parsed service, in list order; an empty VCAP result yields an
		// empty list, and the first failure aborts the whole loop.
		for (ServiceInstance service : services) {
			clients.add(getInstance(service));
		}

		return clients;
	}

	/**
	 * Creates a {@link ServiceAccess} for the given {@link ManagedServiceInstance}. The returned {@link ServiceAccess}
	 * can be used for accessing the given service.
	 * 
	 * @param managedInstance
	 * 
	 * @return a {@link ServiceAccess} for the given service definition.
	 */
	public static ServiceAccess getServiceAccess(ManagedServiceInstance managedInstance) {
		return new ServiceAccessImpl(managedInstance);
	}
	
}
