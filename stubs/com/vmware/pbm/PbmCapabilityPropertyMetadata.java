// Stand-in for the VMware vSphere Storage Policy (SPBM) SDK data object of the same name (no registry
// serves it). A plain bean filled in by the in-memory storage-policy stand-in.
package com.vmware.pbm;

/** A property of a capability and its allowed values */
public class PbmCapabilityPropertyMetadata {

    private String id;

    private String type;

    private Object allowedValue;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getAllowedValue() {
        return allowedValue;
    }

    public void setAllowedValue(Object allowedValue) {
        this.allowedValue = allowedValue;
    }
}
