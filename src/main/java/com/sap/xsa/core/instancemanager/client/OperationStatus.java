/*
 * Lifecycle states of a managed service instance, as returned by ManagedServiceInstance.getStatus.
 * Each constant carries an index, a lower-case display name and a description. The four predicates
 * classify a constant by words in its display name, and fromName and fromIndex map stored values
 * back to a constant.
 */
package com.sap.xsa.core.instancemanager.client;

/**
 * An Enum to represent the status of an operation.
 */
public enum OperationStatus {

	CREATION_IN_PROGRESS(0,"creation in progress","The creation of a new managed service instance is in process."),
	CREATION_SUCCEEDED(1,"creation succeeded","The creation of a new managed service instance has finished."),
	CREATION_FAILED(2,"creation failed","The creation of a new managed service instance has failed."),
	DELETION_IN_PROGRESS(3,"deletion in progress","The deletion of a managed service instance has started, but not yet finished."),
	DELETION_FAILED(4,"deletion failed","The deletion of a managed service instance has failed."),
	/**
	 * The indices skip 5, so fromIndex(5) throws. Lookup is by this number, never by ordinal, so
	 * the gap shifts no constant.
	 */
	UPDATE_FAILED(6,"update failed","The update of a managed service instance has failed (sync and async operation processing)."),
	UPDATE_IN_PROGRESS(7,"update in progress","The update of a managed service instance is in progress (async operation processing only)."),
	UPDATE_SUCCEEDED(8,"update succeeded","The update of a managed service instance has finished (async operation processing only).");


	private final int index;
	/**
	 * The predicates below depend on this text. Every current name contains exactly one of "in
	 * progress", "failed" or "succeeded", so exactly one of isInProgress, isFailed and isSucceeded
	 * holds. A new constant without one of these words would count as final yet neither failed nor
	 * succeeded.
	 */
	private final String name;
	private final String description;
	
	OperationStatus(int index,String name,String description){
		this.index = index;
		this.name = name;
		this.description = description;
	}
	
	/**
	 * Get the index to a operation status.
	 * @return The index as int.
	 */
	public int getIndex(){
		return this.index;
	}
	
	/**
	 * Get the name of an operation status
	 * @return The name as String
	 */
	public String getName(){
		return this.name;
	}
	
	/**
	 * Get the description to an operation status.
	 * @return The description as string.
	 */
	public String getDescription(){
		return this.description;
	}
	
	/**
	 * Checks if the operation is {@link OperationStatus#CREATION_IN_PROGRESS}, {@link OperationStatus#DELETION_IN_PROGRESS} or {@link OperationStatus#UPDATE_IN_PROGRESS} 
	 * @return Boolean true or false
	 */
	public boolean isInProgress(){
		// Substring test on the display name: "update in progress" gives true, "update failed"
		// gives false.
		return this.name.contains("in progress");
	}
	
	/**
	 * Checks if the operation is {@link OperationStatus#CREATION_FAILED}, {@link OperationStatus#DELETION_FAILED} or {@link OperationStatus#UPDATE_FAILED} 
	 * @return Boolean true or false
	 */
	public boolean isFailed(){
		return this.name.contains("failed");
	}
	
	/**
	 * Checks if the operation is {@link OperationStatus#CREATION_SUCCEEDED}, or {@link OperationStatus#UPDATE_SUCCEEDED}
	 * @return Boolean true or false
	 */
	public boolean isSucceeded(){
		return this.name.contains("succeeded");
	}
	
	/**
	 * Checks if the operation is {@link OperationStatus#CREATION_SUCCEEDED}, {@link OperationStatus#CREATION_FAILED},
	 * {@link OperationStatus#DELETION_FAILED}, {@link OperationStatus#UPDATE_FAILED} or {@link OperationStatus#UPDATE_SUCCEEDED}
	 * @return Boolean true or false 
	 */
	public boolean isFinal(){
		// Defined as the negation of the in-progress test rather than as failed-or-succeeded. For
		// the current constants both definitions agree: DELETION_FAILED is final,
		// DELETION_IN_PROGRESS is not.
		return !this.name.contains("in progress");
	}
	
	/**
	 * Get the OperationStatus out of a name.
	 * @param name The status name (ex.: "creation succeeded")
	 * @return OperationStatus object.
	 */
	public static OperationStatus fromName(String name){
		// Case-insensitive match on the display name, so "Creation Succeeded" yields
		// CREATION_SUCCEEDED. The constant name, null or any unknown text throws
		// IllegalArgumentException without a message.
		for(OperationStatus op : OperationStatus.values()){
			if(stringEqualsIgnoreCase(op.name,name))
				return op;
		}
		throw new IllegalArgumentException();
	}
	
	/**
	 * Get the OperationStatus out of an index.
	 * @param index The index code.
	 * @return OperationStatus object.
	 */
	public static OperationStatus fromIndex(int index){
		for(OperationStatus op : OperationStatus.values()){
			if(op.getIndex() == index)
				return op;
		}
		throw new IllegalArgumentException("OperationStatus has no index" + index);
	}
	
	private static boolean stringEqualsIgnoreCase(String s1,String s2){
		if(s1 != null && s2 != null){
			if(s1.equalsIgnoreCase(s2))
				return true;
		}
		return false;
	}
}
