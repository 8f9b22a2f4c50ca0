/*
 * Read-only offering record with an id, a list of tags and a data center read from the JSON key
 * data_center; only deserialization sets the fields.
 */
package com.sap.xsa.core.instancemanager.client.impl.servicemanager.dtos;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SMServiceOffering {

    private String id;
    private List<String> tags;
    @SerializedName("data_center")
    private String dataCenter;

    public String getId() {
        return this.id;
    }

    public List<String> getTags() {
        return this.tags;
    }

    public String getDataCenter() {
        return this.dataCenter;
    }
}
