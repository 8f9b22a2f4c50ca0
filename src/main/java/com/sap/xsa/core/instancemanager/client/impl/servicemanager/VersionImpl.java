/*
 * Wraps the util Version parsed from a string and exposes its major, minor and patch numbers
 * through the client Version interface. Both the constructor and fromString parse at creation, so
 * a bad string fails there with IllegalArgumentException. Each comparison afterwards reads only
 * the three numbers, in the order major, minor, patch.
 */
package com.sap.xsa.core.instancemanager.client.impl.servicemanager;

import com.sap.xsa.core.instancemanager.client.Version;

@Deprecated
public class VersionImpl implements Comparable<Version>, Version {

	private com.sap.xsa.core.instancemanager.util.Version version;

	public VersionImpl(String versionString) throws IllegalArgumentException {
		this.version = new com.sap.xsa.core.instancemanager.util.Version(versionString);
	}

	public static VersionImpl fromString(String versionStr) {
		return new VersionImpl(versionStr);
	}

	@Override
	public int getMajor() {
		return this.version.getMajor();
	}

	@Override
	public int getMinor() {
		return this.version.getMinor();
	}

	@Override
	public int getPatch() {
		return this.version.getPatch();
	}

	@Override
	public boolean equals(Object obj) {
		// Only another VersionImpl can be equal; another Version implementation with the same
		// numbers returns false here.
		if (!(obj instanceof VersionImpl)) {
			return false;
		}
		VersionImpl other = (VersionImpl) obj;
		return this.version.getMajor() == other.getMajor() && this.version.getMinor() == other.getMinor() && this.version.getPatch() == other.getPatch();
	}

	@Override
	public int hashCode() {
		return this.version.hashCode();
	}

	@Override
	public String toString() {
		return this.version.toString();
	}

	@Override
	public int compareTo(Version other) {
		// A null argument yields -1, so isLessThan(null) is true and isGreaterThan(null) is false.
		if (other == null) {
			return -1;
		}

		// The first differing field decides: 1.2.3 against 1.3.0 ties on major, then minor 2 < 3
		// returns -1.
		if (this.version.getMajor() > other.getMajor()) {
			return 1;
		} else if (this.version.getMajor() < other.getMajor()) {
			return -1;
		}

		if (this.version.getMinor() > other.getMinor()) {
			return 1;
		} else if (this.version.getMinor() < other.getMinor()) {
			return -1;
		}

		if (this.version.getPatch() > other.getPatch()) {
			return 1;
		} else if (this.version.getPatch() < other.getPatch()) {
			return -1;
		} else {
			return 0;
		}
	}

	@Override
	public boolean isGreaterThan(Version that) {
		return (this.compareTo(that) > 0);
	}

	@Override
	public boolean isGreaterThanOrEquals(Version that) {
		// Equal VersionImpl instances return here; any other Version with the same numbers still
		// gets true because compareTo returns 0.
		if (equals(that)) {
			return true;
		}
		return (this.compareTo(that) >= 0);
	}

	@Override
	public boolean isLessThan(Version that) {
		return (this.compareTo(that) < 0);
	}
}
