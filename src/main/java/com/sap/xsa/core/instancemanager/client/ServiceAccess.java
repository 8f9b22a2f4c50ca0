/*
 * Deprecated access point for JDBC connections to bound HANA services, plus a nested ServiceType
 * enum naming how an instance is reached. The three getDBConnection overloads pick the service by
 * being first, by matching every key-value pair of a description, or by name. Each reports
 * ambiguity, bad state or connection failure as ImClientException.
 */
package com.sap.xsa.core.instancemanager.client;

import java.sql.Connection;
import java.util.Map;

/**
 * An interface to register service-access JSON objects.
 * @deprecated
 */
@Deprecated
public interface ServiceAccess {

	/**
	 * Application name callers can use when no real one is known.
	 */
	public static final String APPLICATION_NAME_FALLBACK = "UnknownIMClientLibUsingApp";

	/**
	 * @return Type of the current {@link ServiceAccess}.
	 */
	ServiceType getServiceType();

	/**
	 * Gets a Connection to the first registered HANA service. Throws an exception
	 * if multiple HANA services are registered.
	 *
	 * @return Connection to HANA service
	 * @throws ImClientException in case of an invalid service state, an invalid
	 *                           credentials object or connection problems
	 */
	Connection getDBConnection() throws ImClientException;

	/**
	 * Get a Connection to a HANA service instance with the given key-value object
	 * description.
	 *
	 * @param objectDescription filter for credentials with all given key-value
	 *                          items
	 * @return the Connection to HANA instance
	 * @throws ImClientException in case of multiple matching services, missing
	 *                           connection, invalid service state
	 */
	Connection getDBConnection(Map<String, String> objectDescription) throws ImClientException;

	/**
	 * Get a Connection to the HANA service instance with the given name.
	 * 
	 * @param name the name of the HANA service instance
	 * @return the Connection to the HANA service instance
	 * @throws ImClientException if the connection cannot be obtained
	 */
	Connection getDBConnection(String name) throws ImClientException;

	/**
	 * Each constant carries an index, a lower-case name and a description, which fromName and
	 * fromIndex map back to the constant.
	 */
	public enum ServiceType {

		JDBC(0, "jdbc", "The managed service instance can be accessed via JDBC."),
		UNKNOWN(1, "unkonwn", "The managed service instance has an unknown type.");

		private final int index;
		private final String name;
		private final String description;

		ServiceType(int index, String name, String description) {
			this.index = index;
			this.name = name;
			this.description = description;
		}

		public int getIndex() {
			return this.index;
		}

		public String getName() {
			return this.name;
		}

		public String getDescription() {
			return this.description;
		}

		/**
		 * The substring tested here occurs in neither constant's name, so this returns true for
		 * both JDBC and UNKNOWN.
		 */
		public boolean isFinal() {
			if (!this.name.contains("in progess")) {
				return true;
			}
			return false;
		}
		
		/**
		 * Get the ServiceType out of a name.
		 * 
		 * @param name e.g. "jdbc"
		 * @return ServiceType object, ServiceType.UNKNOWN if unknown.
		 */
		public static ServiceType fromName(String name) {
			// Case-insensitive, so "JDBC" yields JDBC. Unlike fromIndex, this method never throws:
			// a null or unmatched name falls back to UNKNOWN.
			for (ServiceType st : ServiceType.values()) {
				if (stringEqualsIgnoreCase(st.name, name)) {
					return st;
				}
			}
			return UNKNOWN;
		}

		/**
		 * Get the ServiceType out of an index.
		 * 
		 * @param index The internal index code.
		 * @return ServiceType object.
		 */
		public static ServiceType fromIndex(int index) {
			for (ServiceType st : ServiceType.values()) {
				if (st.getIndex() == index) {
					return st;
				}
			}
			// Only 0 and 1 exist; fromIndex(2) throws with a message ending in the index.
			throw new IllegalArgumentException("ServiceType has no index" + index);
		}

		/**
		 * Null on either side counts as no match, which sends null input to the UNKNOWN fallback
		 * in fromName.
		 */
		private static boolean stringEqualsIgnoreCase(String s1, String s2) {
			if (s1 != null && s2 != null) {
				if (s1.equalsIgnoreCase(s2)) {
					return true;
				}
			}
			return false;
		}
	}
}
