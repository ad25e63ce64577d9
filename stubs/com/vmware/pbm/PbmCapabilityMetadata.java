// Stand-in for the VMware vSphere Storage Policy (SPBM) SDK data object of the same name (no registry
// serves it). A plain bean filled in by the in-memory storage-policy stand-in.
package com.vmware.pbm;

import java.util.ArrayList;
import java.util.List;

/** A capability the storage offers */
public class PbmCapabilityMetadata {

    private PbmCapabilityMetadataUniqueId id;

    private String summary;

    private List<PbmCapabilityPropertyMetadata> propertyMetadata = new ArrayList<>();

    public PbmCapabilityMetadataUniqueId getId() {
        return id;
    }

    public void setId(PbmCapabilityMetadataUniqueId id) {
        this.id = id;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public List<PbmCapabilityPropertyMetadata> getPropertyMetadata() {
        return propertyMetadata;
    }

    public void setPropertyMetadata(List<PbmCapabilityPropertyMetadata> propertyMetadata) {
        this.propertyMetadata = propertyMetadata;
    }
}
