/*
 * The two origins a managed service instance reports through getSource.
 */
package com.sap.xsa.core.instancemanager.client;

/**
 * The sources from which a managed service instance was created
 */
public enum ManagedServiceInstanceSource {

	SERVICE_MANAGER,
	INSTANCE_MANAGER

}
