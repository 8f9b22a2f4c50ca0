/*
 * Holds only a service plan's id, readable but with no setter.
 */
package com.sap.xsa.core.instancemanager.client.impl.servicemanager.dtos;

public class SMServicePlan {

    private String id;

    public String getId() {
        return this.id;
    }
}
