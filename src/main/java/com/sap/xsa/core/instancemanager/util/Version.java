package com.sap.xsa.core.instancemanager.util;

/**
 * A version of the form major.minor.patch; missing trailing parts count as 0, so "1" is 1.0.0.
 */
public class Version {
	private final int major;
	private final int minor;
	private final int patch;

	/**
	 * @param version the version string in major.minor.patch form
	 * @throws IllegalArgumentException if the string is not a valid version
	 */
	public Version(String version) throws IllegalArgumentException {
		if (version == null || !version.matches("\\d+(\\.\\d+){0,2}")) {
			throw new IllegalArgumentException("Not a valid version: '" + version + "'");
		}
		String[] parts = version.split("\\.");
		major = Integer.parseInt(parts[0]);
		minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
		patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getPatch() {
		return patch;
	}

	@Override
	public int hashCode() {
		return (major * 31 + minor) * 31 + patch;
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + patch;
	}
}
