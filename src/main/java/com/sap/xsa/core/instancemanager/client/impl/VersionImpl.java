package com.sap.xsa.core.instancemanager.client.impl;

import com.sap.xsa.core.instancemanager.client.Version;

public class VersionImpl implements Comparable<Version>, Version {
	private com.sap.xsa.core.instancemanager.util.Version version;
	
	/**
	 * build a version object from given version string
	 * 
	 * @param version
	 *            the version string in major.minor.patch form
	 * @throws IllegalArgumentException
	 *             if the string is not a valid version
	 */
	public VersionImpl(String version) throws IllegalArgumentException {
		this.version = new com.sap.xsa.core.instancemanager.util.Version(version);
	}

	/**
	 * build a version object from given version string
	 * 
	 * @param version
	 *            the version string in major.minor.patch form
	 * @return a version object
	 */
	public static VersionImpl fromString(String version) {

		return new VersionImpl(version);
	}

	/**
	 * 
	 * @return the major version component
	 */
	@Override
	public int getMajor() {
		return version.getMajor();
	}

	/**
	 * 
	 * @return the minor version component
	 */
	@Override
	public int getMinor() {
		return version.getMinor();
	}

	/**
	 * 
	 * @return the patch version component
	 */
	@Override
	public int getPatch() {
		return version.getPatch();
	}

	@Override
	public boolean equals(Object o) {
		
		if (!(o instanceof VersionImpl))
			return false;
		VersionImpl other = (VersionImpl) o;
		
		return version.getMajor() == other.getMajor() && version.getMinor() == other.getMinor() && version.getPatch() == other.getPatch();
	}

	@Override
	public int hashCode() {
		return version.hashCode();
	}

	@Override
	public String toString() {
		return version.toString();
	}


	/**
	 * Compares major, minor and patch components in that order; a null
	 * version counts as greater than this one.
	 */
	@Override
	public int compareTo(Version o) {

		if (o == null)
			return -1;

		if (version.getMajor() > o.getMajor())
			return 1;
		if (version.getMajor() < o.getMajor())
			return -1;

		if (version.getMinor() > o.getMinor())
			return 1;
		if (version.getMinor() < o.getMinor())
			return -1;

		if (version.getPatch() > o.getPatch())
			return 1;
		if (version.getPatch() < o.getPatch())
			return -1;

		return 0;
	}

	/**
	 * @param that
	 *            The version to compare.
	 * @return true if this version is greater than the given one
	 */
	public boolean isGreaterThan(Version that) {

		return compareTo(that) > 0;
	}

	/**
	 * Checks whether a version has higher or equal value than another.
	 * 
	 * @param that
	 *            The version to compare.
	 * @return True if this version is higher or equal from the one given as
	 *         param.
	 */
	public boolean isGreaterThanOrEquals(Version that) {

		if (equals(that))
			return true;

		return compareTo(that) >= 0;
	}

	/**
	 * @param that
	 *            The version to compare.
	 * @return true if this version is less than the given one
	 */
	@Override
	public boolean isLessThan(Version that) {

		return compareTo(that) < 0;
	}



}
