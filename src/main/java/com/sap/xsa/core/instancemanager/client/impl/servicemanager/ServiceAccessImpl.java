package com.sap.xsa.core.instancemanager.client.impl.servicemanager;

import com.sap.xsa.core.instancemanager.client.ImClientException;
import com.sap.xsa.core.instancemanager.client.ManagedServiceInstance;
import com.sap.xsa.core.instancemanager.client.ServiceAccess;
import com.sap.xsa.core.instancemanager.util.Json;
import com.sap.xsa.core.instancemanager.util.SMStringUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC access to managed service instance
 *
 */
@Deprecated
public class ServiceAccessImpl implements ServiceAccess {
	private static final Logger LOGGER = LoggerFactory.getLogger(ServiceAccessImpl.class.getName());

	/** Session variable for the APPLICATION name */
	private static final String SESSION_VAR_APPLICATION = "sessionVariable:APPLICATION";
	/** Environment variable holding the application id */
	private static final String ENV_VAR_APPLICATION_ID = "APPLICATION_ID";
	/**
	 * Environment variable holding the application JSON, used when
	 * APPLICATION_ID is not set
	 */
	private static final String ENV_VAR_VCAP_APPLICATION = "VCAP_APPLICATION";
	/** The VCAP_APPLICATION property containing the app name */
	private static final String VCAP_APPLICATION_KEY_APPLICATION_NAME = "application_name";
	/** The VCAP_APPLICATION property containing the space name */
	private static final String VCAP_APPLICATION_KEY_SPACE_NAME = "space_name";
	/** The VCAP_APPLICATION property containing the org name */
	private static final String VCAP_APPLICATION_KEY_ORGANIZATION_NAME = "organization_name";

	/**
	 * Cached JSON parsed from VCAP_APPLICATION environment variable
	 */
	private static Json vcapApplicationJson = null;

	ManagedServiceInstance managedServiceInstance;

	public ServiceAccessImpl(ManagedServiceInstance managedServiceInstance) {
		super();
		this.managedServiceInstance = managedServiceInstance;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.sap.xsa.core.instancemanager.client.ServiceAccess#getServiceType()
	 */
	@Override
	public ServiceType getServiceType() {
		String driver = (String) managedServiceInstance.getCredentials().get("driver"); //$NON-NLS-1$
		String dbUrl = (String) managedServiceInstance.getCredentials().get("url"); //$NON-NLS-1$
		String user = (String) managedServiceInstance.getCredentials().get("user"); //$NON-NLS-1$
		String pwd = (String) managedServiceInstance.getCredentials().get("password"); //$NON-NLS-1$

		if (!SMStringUtil.isEmpty(driver) && !SMStringUtil.isEmpty(dbUrl) && dbUrl.startsWith("jdbc") //$NON-NLS-1$
				&& !SMStringUtil.isEmpty(user) && !SMStringUtil.isEmpty(pwd)) {
			// looks like a JDBC managed service
			return ServiceType.JDBC;
		}
		// incomplete or non-JDBC credentials
		return ServiceType.UNKNOWN;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.sap.xsa.core.instancemanager.client.ServiceAccess#
	 * getDBConnection()
	 */
	@Override
	public Connection getDBConnection() throws ImClientException {
		return getDBConnection(new HashMap<String, String>(1));
	}

	@Override
	public Connection getDBConnection(String application) throws ImClientException {
		Map<String, String> props = new HashMap<String, String>(1);
		if (!SMStringUtil.isEmpty(application)) {
			props.put(SESSION_VAR_APPLICATION, application);
		}
		return getDBConnection(props);
	}

	@Override
	public Connection getDBConnection(Map<String, String> props) throws ImClientException {

		if (getServiceType() != ServiceType.JDBC) {
			throw new ImClientException("JDBC connections are only available for managed services of type JDBC."
					+ " Service type of given managed service instance: " + getServiceType());
		}

		String driver = (String) managedServiceInstance.getCredentials().get("driver"); //$NON-NLS-1$
		String dbUrl = (String) managedServiceInstance.getCredentials().get("url"); //$NON-NLS-1$

		if ((driver == null) || (driver.isEmpty())) {
			throw new ImClientException("The JDBC driver is not specified in the managed service properties"); //$NON-NLS-1$
		}
		if ((dbUrl == null) || (dbUrl.isEmpty())) {
			throw new ImClientException("The JDBC url is not specified in the managed service properties"); //$NON-NLS-1$
		}
		if (!dbUrl.startsWith("jdbc")) { //$NON-NLS-1$
			throw new ImClientException(
					"The DB url given in the managed service properties is not a JDBC url: " + dbUrl); //$NON-NLS-1$
		}
		String user = SMStringUtil.nonEmpty((String) managedServiceInstance.getCredentials().get("user"), ""); //$NON-NLS-1$ //$NON-NLS-2$
		String pwd = SMStringUtil.nonEmpty((String) managedServiceInstance.getCredentials().get("password"), ""); //$NON-NLS-1$ //$NON-NLS-2$

		/*
		 * Check, if driver class is available...
		 */
		try {
			Class.forName(driver);
		} catch (ClassNotFoundException e) {
			throw new ImClientException(
					"The specified JDBC driver class is not available in the Java classpath:" + driver); //$NON-NLS-1$
		}

		dbUrl = addParams(dbUrl, ensureFullApplicationId(props));

		try {
			Connection dbConnection = DriverManager.getConnection(dbUrl, user, pwd);

			LOGGER.debug(String.format("Created new DB connection for: %s", dbUrl));
			return dbConnection;
		} catch (SQLException sqlEx) {
			throw new ImClientException("Failed to create JDBC Connection:" + sqlEx.getMessage(), sqlEx);
		}
	}

	/**
	 * Adds parameters from a given map to given JDBC URL string. e.g.
	 * MDC=&lt;appl name>.
	 *
	 * @param url
	 *            The original URL, might a URL pattern
	 * @param props
	 *            The additional properties/arguments - might be
	 *            <code>null</code> or empty
	 * @return The URL with the parameters appended, or the original URL if
	 *         there are none
	 */
	private String addParams(String url, Map<String, String> props) {
		if (props == null || props.isEmpty()) {
			return url;
		}

		StringBuilder result = new StringBuilder(url);
		String separator = url.contains("?") ? "&" : "?"; //$NON-NLS-1$//$NON-NLS-2$

		for (Map.Entry<String, String> prop : props.entrySet()) {
			String k = prop.getKey();
			String v = prop.getValue();
			if (!SMStringUtil.isEmpty(k)) {
				if (!SMStringUtil.isEmpty(v)) {
					result.append(separator).append(k).append("=").append(v);
				} else {
					result.append(separator).append(k);
				}
				separator = "&";
			}
		}

		return result.toString();
	}

	/**
	 * Ensures that given properties contains
	 * {@link #SESSION_VAR_APPLICATION} and a fully qualified Application
	 * value, e.g. some-id// or given-appid/space/org.
	 *
	 * @param props
	 *            Are modified in place, might be <code>null</code> - a new
	 *            map is created in this case.
	 *
	 * @return All given props and {@link #SESSION_VAR_APPLICATION}. Might be
	 *         the given props object, or (in case of read-only properties) a
	 *         new instance of type {@link HashMap}
	 */
	private Map<String, String> ensureFullApplicationId(Map<String, String> props) {
		if (props == null) {
			props = new HashMap<String, String>(1);
		}

		String appId = props.get(SESSION_VAR_APPLICATION);
		if (SMStringUtil.isEmpty(appId)) {

			/*
			 * try env's APPLICATION_ID
			 */
			String appIdFromEnv = System.getenv(ENV_VAR_APPLICATION_ID);
			if (!SMStringUtil.isEmpty(appIdFromEnv)) {
				appId = appIdFromEnv;
			}
			else {

				/*
				 * No - perform regular case - take VCAP_APPLICATION
				 */
				Json vcapJson = getVcapApplicationJson();
				if (vcapJson.isObject()) {
					appId = vcapJson.getString(VCAP_APPLICATION_KEY_APPLICATION_NAME);
				}
			}
		}
		if (SMStringUtil.isEmpty(appId)) {
			appId = "UnknownIMClientLibUsingApp";
		}

		if (!appId.contains("/")) {
			Json vcapJson = getVcapApplicationJson();
			StringBuilder sb = new StringBuilder(appId);
			sb.append("/");
			sb.append(vcapJson.getString(VCAP_APPLICATION_KEY_SPACE_NAME, ""));
			sb.append("/");
			sb.append(vcapJson.getString(VCAP_APPLICATION_KEY_ORGANIZATION_NAME, ""));

			// Truncate to a max length of 256 characters
			if (sb.length() > 256) {
				sb.setLength(256);
			}

			appId = sb.toString();
		}

		try {
			props.put(SESSION_VAR_APPLICATION, appId);
		} catch (UnsupportedOperationException e) {
			// props is unmodifiable - copy it into a modifiable map

			props = new HashMap<String, String>(props);
			props.put(SESSION_VAR_APPLICATION, appId);
		}

		return props;
	}

	/**
	 * Gets Json parsed from VCAP_APPLICATION environment variable, might fail in some
	 * unlikely case.
	 *
	 * @return Does never return <code>null</code>, triggers exception instead /
	 *         or return an empty json object.
	 */
	private static Json getVcapApplicationJson() {
	  if (vcapApplicationJson != null) {
	    return vcapApplicationJson;
    }

    // parse env variable
		String vcapApplication = System.getenv(ENV_VAR_VCAP_APPLICATION);

		try {
		  Json vcapJson = Json.fromString(vcapApplication);
			if (vcapJson.isObject()) {
			  vcapApplicationJson = vcapJson;
			  return vcapApplicationJson;
			}
		} catch (Exception e) {
		}

		vcapApplicationJson = Json.fromString(null);
		return vcapApplicationJson;
	}
}
