/*
 * Opens JDBC connections from the credentials map of a managed service instance. getServiceType
 * classifies the instance as JDBC only when the driver, url, user and password credentials are all
 * non-empty and the url starts with "jdbc". Each getDBConnection variant checks that type first,
 * then loads the driver class and asks DriverManager for a new connection. The map and name
 * variants first check the instance against the caller's description, then delegate to the plain
 * variant.
 */
package com.sap.xsa.core.instancemanager.client.impl;

import com.sap.xsa.core.instancemanager.client.ImClientException;
import com.sap.xsa.core.instancemanager.client.ManagedServiceInstance;
import com.sap.xsa.core.instancemanager.client.ServiceAccess;
import com.sap.xsa.core.instancemanager.util.SMStringUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceAccessImpl implements ServiceAccess {
	private static final Logger LOGGER = LoggerFactory.getLogger(ServiceAccessImpl.class.getName());
	
	/**
	 * Source of all credentials and the id; it is read on every call and nothing is cached.
	 */
	ManagedServiceInstance managedServiceInstance;
	
	public ServiceAccessImpl(ManagedServiceInstance managedServiceInstance) {
		this.managedServiceInstance = managedServiceInstance;
	}
	
	@Override
	public ServiceType getServiceType() {
		String driver = (String)managedServiceInstance.getCredentials().get("driver");
		String dbUrl = (String)managedServiceInstance.getCredentials().get("url");
		String user = (String)managedServiceInstance.getCredentials().get("user");
		String pwd = (String)managedServiceInstance.getCredentials().get("password");
		
		// Example: a url starting with "jdbc" but an empty password yields UNKNOWN, as does any
		// url not starting with "jdbc".
		if (!SMStringUtil.isEmpty(driver) &&
			!SMStringUtil.isEmpty(dbUrl) &&
			dbUrl.startsWith("jdbc") &&
		    !SMStringUtil.isEmpty(user) &&
		    !SMStringUtil.isEmpty(pwd)) {
			// Only supporting JDBC at the moment
			return ServiceType.JDBC;
		} else {
			return ServiceType.UNKNOWN;
		}
	}

	@Override
	public Connection getDBConnection() throws ImClientException {
		// Fails early with the computed type in the message, before any credential is checked
		// individually.
		if (getServiceType() != ServiceType.JDBC) {
			throw new ImClientException("JDBC connections are only available for managed services of type JDBC. Service type of given managed service instance: " + getServiceType());
		}
		
		String driver = (String)managedServiceInstance.getCredentials().get("driver");
		String dbUrl = (String) managedServiceInstance.getCredentials().get("url");
		
		if (driver == null || driver.isEmpty()) {
			throw new ImClientException("The JDBC driver is not specified in the managed service properties");
		}
		if (dbUrl == null || dbUrl.isEmpty()) {
			throw new ImClientException("The JDBC url is not specified in the managed service properties");
		}
		if (!dbUrl.startsWith("jdbc")) {
			throw new ImClientException("The DB url given in the managed service properties is not a JDBC url: " + dbUrl);
		}
		
		String user = SMStringUtil.nonEmpty((String)managedServiceInstance.getCredentials().get("user"),"");
		String pwd = SMStringUtil.nonEmpty((String)managedServiceInstance.getCredentials().get("password"),"");

		try {
			// Loading the named class lets drivers that register themselves on class
			// initialization become visible to DriverManager; a missing class becomes an
			// ImClientException.
			Class.forName(driver);
        } catch (ClassNotFoundException e) {
            throw new ImClientException("The specified JDBC driver class is not available in the Java classpath:" + driver);
        }
 
        try {
            // Each call opens a new connection that is not kept here, so closing it is up to the
            // caller; SQL failures are wrapped with their cause.
            Connection dbConnection = DriverManager.getConnection(dbUrl, user, pwd);
            LOGGER.debug(String.format("Created new DB connection for: %s", dbUrl));
            return dbConnection;
        } catch (SQLException sqlEx) {
            throw new ImClientException("Failed to create JDBC Connection:" + sqlEx.getMessage(), sqlEx);
        }
	}

	/**
	 * Connects as {@link #getDBConnection()} when every key-value pair equals the instance's
	 * credential of that key.
	 */
	@Override
	public Connection getDBConnection(Map<String, String> objectDescription) throws ImClientException {
		// Every entry must match, so an empty description goes straight to getDBConnection(). For
		// example, {"driver":"d"} matches only when the driver credential's toString is "d".
		for (Map.Entry<String, String> entry : objectDescription.entrySet()) {
			Object credential = managedServiceInstance.getCredentials().get(entry.getKey());
			// A missing key fails the same way as a differing value.
			if (credential == null || !credential.toString().equals(entry.getValue())) {
				throw new ImClientException(String.format("The managed service instance '%s' does not match the description: '%s' is not '%s'",
						managedServiceInstance.getId(), entry.getKey(), entry.getValue()));
			}
		}
		return getDBConnection();
	}

	/**
	 * Connects as {@link #getDBConnection()} when name is the managed instance's id.
	 */
	@Override
	public Connection getDBConnection(String name) throws ImClientException {
		// Compared through SMStringUtil.stringEquals; on a mismatch no connection is attempted.
		if (!SMStringUtil.stringEquals(name, managedServiceInstance.getId())) {
			throw new ImClientException(String.format("The managed service instance '%s' is not named '%s'", managedServiceInstance.getId(), name));
		}
		return getDBConnection();
	}
}
