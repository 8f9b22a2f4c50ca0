/*
 * Turns a VCAP services JSON definition into ServiceInstance objects for services tagged
 * "xsa-instancemanager", and checks that each one's credentials hold the values the client needs.
 * parseInstancesFromVCAP deserializes each array entry into this class through its @SerializedName
 * fields and sets the service name from the enclosing key. It then calls
 * parseAndValidateCredentials, which copies user and password and keeps
 * get_all_managed_instances_url after a light URL check. equals, hashCode and toString work on the
 * name fields and keep credentials out of the text.
 */
package com.sap.xsa.core.instancemanager.client.impl;

import com.google.gson.annotations.SerializedName;
import com.sap.xsa.core.instancemanager.client.ImClientException;
import com.sap.xsa.core.instancemanager.client.ServiceInstance;
import com.sap.xsa.core.instancemanager.util.Json;
import com.sap.xsa.core.instancemanager.util.SMStringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceInstanceImpl implements ServiceInstance {
	private static final Logger LOGGER = LoggerFactory.getLogger(ServiceInstanceImpl.class.getName());

	/**
	 * A credential failure in any tagged entry throws out of the whole call, so no partial list is
	 * returned.
	 */
	public static List<ServiceInstance> parseInstancesFromVCAP(String vcapServicesDef) throws ImClientException {
		List<ServiceInstance> instances = new ArrayList<>();
		
		Json vcapJson;
		try {
			vcapJson = Json.fromString(vcapServicesDef);
		} catch (Exception ex) {
			throw new ImClientException("Failed to parse VCAP services definition: " + ex.getMessage(), ex);
		}

		// Accepts both {"VCAP_SERVICES": {...}} and the bare services object; e.g. {"my-service":
		// [ {...} ]} is read as is.
		Json vcapServices = vcapJson.get("VCAP_SERVICES");
		if (vcapServices.isNull()) {
			vcapServices = vcapJson;
		} else {
			LOGGER.info("VCAP_SERVICES provided as JSON root key");
		}
		
		// A root that is not an object yields an empty list rather than an exception.
		if (!vcapServices.isObject()) {
			LOGGER.error("VCAP_SERVICES is valid JSON, but not a JSON object");
			return instances;
		}
		
		List<String> serviceNames = vcapServices.getKeys();
		for (String serviceName : serviceNames) {
			// Keys whose value is not an array are skipped; each array element is one service
			// instance.
			if (!vcapServices.get(serviceName).isArray()) {
				LOGGER.debug(String.format("Service definition for key '%s' is not an array: %s. Skipping to next one.", serviceName, vcapServices.get(serviceName)));
				continue;
			}

			Json[] services = vcapServices.get(serviceName).getArray();
			for (Json service : services) {
				ServiceInstanceImpl serviceImpl = service.getAs(ServiceInstanceImpl.class);
				// Entries without the tag are skipped before their credentials are checked, so
				// they cannot fail the parse.
				if (!serviceImpl.getTags().stream().anyMatch(s -> "xsa-instancemanager".equals(s))) {
					LOGGER.debug(String.format("Service definition for key '%s' does not have the 'xsa-instancemanager' tag: Skipping to next one.", serviceName));
					continue;
				}
				// The service name comes from the VCAP key, not from the entry itself.
				serviceImpl.serviceName = serviceName;
				serviceImpl.parseAndValidateCredentials();
				instances.add(serviceImpl);
			}
		}
		return instances;
	}
	
	/**
	 * Not set by deserialization; filled in from the enclosing VCAP key.
	 */
	protected String serviceName;
	@SerializedName("name") private String instanceName;
	@SerializedName("label") private String label;
	@SerializedName("tags") private List<String> tags = new ArrayList<>();
	@SerializedName("plan") private String plan;
	
	@SerializedName("credentials") private Map<String, Object> credentials;
	private String managedUrl; // from get_all_managed_instances_url in credentials
	/**
	 * Copied from credentials by parseAndValidateCredentials and null until that has run, as is
	 * password.
	 */
	private String user;
	private String password;
	
	@Override
	public String getInstanceName() {
		return instanceName;
	}

	@Override
	public String getServiceName() {
		return serviceName;
	}

	@Override
	public String getPlanName() {
		return plan;
	}

	public String getLabel() {
		return label;
	}

	public List<String> getTags() {
		return tags;
	}

	public String getMangedUrl() {
		return managedUrl;
	}

	public String getUser() {
		return user;
	}
	
	public String getPassword() {
		return password;
	}
	
	private String validateCredentialProperty(String propName) throws ImClientException {
		// Credential values are cast to String, so each must be a JSON string; an absent key
		// throws with the property and instance name.
		String value = (String)credentials.get(propName);
		if (value == null) {
			throw new ImClientException(String.format("'%s' definition missing in credentials section of vcap services for '%s'",propName, instanceName));
		}
		return value;
	}

	public void parseAndValidateCredentials() throws ImClientException {
		user = validateCredentialProperty("user");
		password = validateCredentialProperty("password");
		
		// technically not needed, just assure that they are available
		validateCredentialProperty("delete_managed_instance_url");
		validateCredentialProperty("post_managed_instance_url");
		validateCredentialProperty("get_managed_instance_url");
		
		// Only this URL is kept; the three other URLs above are checked for presence only.
		String url = validateCredentialProperty("get_all_managed_instances_url");
		
		StringTokenizer st = new StringTokenizer(url,"/");
		// Example for minimum validation for protocol: http:(host:port)
		if (st.countTokens() < 2) {
			throw new ImClientException(String.format("The 'get_all_managed_instances_url' definition in the credentials section of vcap services for '%s' is not a valid url: '%s'",instanceName,url));
		}
		String protocol = st.nextToken();
		if (!(protocol.equalsIgnoreCase("http:") || protocol.equalsIgnoreCase("https:"))) {
			throw new ImClientException(String.format("Invalid protocol in 'get_all_managed_instances_url' credentials section value of vcap services for '%s': '%s'",instanceName,protocol));
		}
		// The second token is split at ':'. A port, when present, must parse as an int, while a
		// host without a port passes.
		StringTokenizer stHostPort = new StringTokenizer(st.nextToken(),":");
		if (stHostPort.hasMoreTokens()) {
			// host, not needed
			stHostPort.nextToken();
		}
		if (stHostPort.hasMoreTokens()) {
			String portStr = stHostPort.nextToken();
			try {
				Integer.parseInt(portStr);
			} catch (NumberFormatException nfex) {
				throw new ImClientException(String.format("Not a valid port value in 'get_all_managed_instances_url' definition in the credentials section of vcap services for '%s': '%s'",instanceName,portStr));
			}
		}

		// Set only after every check has passed, so a failing validation leaves managedUrl
		// unchanged.
		managedUrl = url;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ServiceInstance other = (ServiceInstance) obj;

		// Equality requires the same runtime class and compares instance, service and plan names
		// only; label, tags and credentials are ignored.
		if (!SMStringUtil.stringEquals(instanceName, other.getInstanceName()))
			return false;
		if (!SMStringUtil.stringEquals(serviceName, other.getServiceName()))
			return false;
		
		if (!SMStringUtil.stringEquals(plan, other.getPlanName()))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes only instanceName, which equal objects share, so the hashCode contract holds.
		result = prime * result + ((instanceName == null) ? 0 : instanceName.hashCode());
		return result;
	}

	@Override
	public String toString() {
		// Credentials are printed as "<removed>", so logging an instance does not expose them.
		return String.format("ServiceInstance '%s': service='%s', plan='%s', label='%s' tags='%s', credentials='%s'",instanceName, serviceName, plan, label, tags, "<removed>");
	}
}
