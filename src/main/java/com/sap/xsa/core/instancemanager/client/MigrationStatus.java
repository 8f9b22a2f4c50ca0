/*
 * Two-state enum telling whether a managed service instance is already in a Service Manager
 * container. Each constant carries an index, a lower-case display name and a description. fromName
 * and fromIndex map stored values back to a constant and throw IllegalArgumentException on no
 * match.
 */
package com.sap.xsa.core.instancemanager.client;

/**
 * An enum with properties of a migration from the Instance Manager to the Service Manager.
 * It defines if a managed service instance was already migrated into a Service Manager container.
 * 
 * @deprecated
 */
@Deprecated
public enum MigrationStatus {

	NOT_YET_MIGRATED(0,"not yet migrated","The managed service instance has not yet been migrated into a Service Manager container."),
	MIGRATION_SUCCEEDED(1,"migration succeeded","The managed service instance has been successfully migrated into a Service Manager container or was initially created in a Service Manager container.");
	
	private final int index;
	/**
	 * This display text, returned by getName, is separate from the constant's name(): it reads
	 * "migration succeeded" rather than MIGRATION_SUCCEEDED.
	 */
	private final String name;
	private final String description;
	
	MigrationStatus(int index,String name,String description){
		this.index = index;
		this.name = name;
		this.description = description;
	}
	
	/**
	 * Get the index to this migration status.
	 * @return The index as int.
	 */
	public int getIndex(){
		return this.index;
	}
	
	/**
	 * Get the name of this status.
	 * @return The name as string.
	 */
	public String getName(){
		return this.name;
	}
	
	/**
	 * Get the description of this status.
	 * @return The description as string.
	 */
	public String getDescription(){
		return this.description;
	}
	
	/**
	 * Get the migration status out of a name.
	 * @param name The status name (ex.: "migration succeeded")
	 * @return The matching MigrationStatus.
	 */
	public static MigrationStatus fromName(String name) {
		// Compares case-insensitively against the display text, so "Migration Succeeded" yields
		// MIGRATION_SUCCEEDED. The constant name MIGRATION_SUCCEEDED matches nothing, and neither
		// does null; both end in the exception without a message.
		for (MigrationStatus ms : values()) {
			if (stringEqualsIgnoreCase(ms.name,name)) {
				return ms;
			}
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Get the migration status out of an index.
	 * @param index the numercal status code
	 * @return The matching MigrationStatus.
	 */
	public static MigrationStatus fromIndex(int index) {
		for (MigrationStatus ms : values()) {
			if (ms.getIndex() == index) {
				return ms;
			}
		}
		// Only 0 and 1 exist; fromIndex(5) throws with the message "MigrationStatus has no
		// index5".
		throw new IllegalArgumentException("MigrationStatus has no index" + index);
	}

	private static boolean stringEqualsIgnoreCase(String s1,String s2){
		if(s1 != null && s2 != null){
			if(s1.equalsIgnoreCase(s2))
				return true;
		}
		return false;
	}
}
