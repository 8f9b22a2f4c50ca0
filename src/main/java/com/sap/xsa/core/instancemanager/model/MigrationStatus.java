/*
 * Two-valued status that pairs each constant with a numeric index and a display text, with lookups
 * back from either. getName returns the text, such as "not yet migrated", not the constant name,
 * and fromName matches against that text.
 */
package com.sap.xsa.core.instancemanager.model;

import com.sap.xsa.core.instancemanager.util.SMStringUtil;

@Deprecated
public enum MigrationStatus {

	NOT_YET_MIGRATED(0, "not yet migrated"),
	MIGRATION_SUCCEEDED(1, "migration succeeded");

	private final int index;
	private final String name;

	MigrationStatus(int index, String name) {
		this.index = index;
		this.name = name;
	}

	public int getIndex() {
		return this.index;
	}

	public String getName() {
		return this.name;
	}

	public static MigrationStatus fromName(String name) {
		for (MigrationStatus ms : values()) {
			if (SMStringUtil.stringEqualsIgnoreCase(ms.name, name)) {
				return ms;
			}
		}
		// No match throws IllegalArgumentException with no message.
		throw new IllegalArgumentException();
	}

	public static MigrationStatus fromIndex(int index) {
		for (MigrationStatus ms : values()) {
			if (ms.getIndex() == index) {
				return ms;
			}
		}
		throw new IllegalArgumentException("MigrationStatus has no index" + index);
	}
}
