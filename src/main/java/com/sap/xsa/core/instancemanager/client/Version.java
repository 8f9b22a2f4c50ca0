package com.sap.xsa.core.instancemanager.client;

/**
 * A interface for the definition of a version object.
 * @deprecated Semantic versioning interface deprecated.
 */
@Deprecated
public interface Version {
	/**
	 * Get the major part of this version from the Instance Manager Client.
	 * 
	 * @return The major part as integer value.
	 */
	int getMajor();

	/**
	 * Get the minor part of this version from the Instance Manager Client.
	 * @return The minor part as integer value.
	 */
	int getMinor();
	
	/**
	 * Get the patch part of this version from the Instance Manager Client.
	 * @return The patch part as integer value.
	 */
	int getPatch();
	
	/**
	 * Check if this version is greater than a given other.
	 * 
	 * @param other The Version object to compare with.
	 * @return Boolean true if this version is greater, else false.
	 */
	boolean isGreaterThan(Version other);
	
	/**
	 * Check if this version is greater or equals a given other.
	 * 
	 * @param other The Version object to compare with.
	 * @return Boolean true if this version is greater or equals, else false.
	 */
	boolean isGreaterThanOrEquals(Version other);
	
	/**
	 * Check if this version is less than a given other.
	 * 
	 * @param other The Version object to compare with.
	 * @return Boolean true if this version is lesser.
	 */
	boolean isLessThan(Version other);
}
