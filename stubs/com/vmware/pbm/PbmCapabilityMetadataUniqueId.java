// Stand-in for the VMware vSphere Storage Policy (SPBM) SDK data object of the same name (no registry
// serves it). A plain bean filled in by the in-memory storage-policy stand-in.
package com.vmware.pbm;

/** Identifier of a capability */
public class PbmCapabilityMetadataUniqueId {

    private String namespace;

    private String id;

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
