/*
 * Holds one service instance entry: name, label, tags, plan and a raw credentials map filled from
 * the serialized names, plus a service name set separately. Calling parseAndValidateCredentials
 * fills the client id, URL, secret and certificate fields, which stay null until then, and it
 * throws when a required entry is missing. Equality compares instance name, service name, label
 * and plan, while the hash uses only the instance name. toString prints a placeholder instead of
 * the credentials.
 */
package com.sap.xsa.core.instancemanager.client.impl.servicemanager;

import com.google.gson.annotations.SerializedName;
import com.sap.xsa.core.instancemanager.client.ImClientException;
import com.sap.xsa.core.instancemanager.client.ServiceInstance;
import com.sap.xsa.core.instancemanager.util.SMStringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServiceInstanceImpl implements ServiceInstance {

	@SerializedName("name")
	private String instanceName;
	@SerializedName("label")
	private String label;
	@SerializedName("tags")
	private List<String> tags = new ArrayList<String>();
	@SerializedName("plan")
	private String plan;
	@SerializedName("credentials")
	private Map<String, Object> credentials;
	private String serviceName;

	private String smUrl;
	private String clientId;
	private String clientSecret;
	private String tokenUrl;
	private String xsAppName;

	private String certUrl;
	private String certificate;
	private String key;

	@Override
	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	@Override
	public String getInstanceName() {
		return instanceName;
	}

	@Override
	public String getPlanName() {
		return plan;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public List<String> getTags() {
		return tags;
	}

	public String getSMUrl() {
		return smUrl;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public String getTokenUrl() {
		return tokenUrl;
	}

	public String getXsAppName() {
		return xsAppName;
	}

	public String getCertUrl() {
		return certUrl;
	}

	public String getCertificate() {
		return certificate;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Only a null or absent value gives the named error; a non-string value fails the cast with
	 * ClassCastException instead.
	 */
	private String validateCredentialProperty(String propName) throws ImClientException {
		String value = (String) credentials.get(propName);
		if (value == null) {
			throw new ImClientException(String.format("'%s' definition missing in credentials section of vcap services for '%s'",
					propName, instanceName));
		}
		return value;
	}

	/**
	 * Checks run in order and fields set earlier keep their values, e.g. a missing xsappname
	 * throws after clientId and smUrl are already assigned.
	 */
	public void parseAndValidateCredentials() throws ImClientException {
		clientId = validateCredentialProperty("clientid");
		smUrl = validateCredentialProperty("sm_url");
		xsAppName = validateCredentialProperty("xsappname");
		// A certificate entry picks the mode: with it, key, certificate and certurl are required
		// and clientSecret and tokenUrl stay null; without it, clientsecret and url are required
		// and the certificate fields stay null.
		String value = (String) credentials.get("certificate");
		if (value != null) {
			key = validateCredentialProperty("key");
			certificate = validateCredentialProperty("certificate");
			certUrl = validateCredentialProperty("certurl");
		} else {
			clientSecret = validateCredentialProperty("clientsecret");
			tokenUrl = validateCredentialProperty("url");
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact runtime classes, so an instance of a subclass never equals a
		// ServiceInstanceImpl.
		if (getClass() != obj.getClass())
			return false;
		ServiceInstance other = (ServiceInstance) obj;
		if (!SMStringUtil.stringEquals(instanceName, other.getInstanceName()))
			return false;
		if (!SMStringUtil.stringEquals(serviceName, other.getServiceName()))
			return false;
		if (!SMStringUtil.stringEquals(label, other.getLabel()))
			return false;
		if (!SMStringUtil.stringEquals(plan, other.getPlanName()))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only instanceName feeds the hash; equals also requires equal instance names, so equal
		// objects always hash alike.
		result = prime * result + ((instanceName == null) ? 0 : instanceName.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return String.format("ServiceInstance '%s': service='%s', plan='%s', label='%s' tags='%s', credentials='%s'",
				instanceName, serviceName, plan, label, tags, "<removed>");
	}

}
