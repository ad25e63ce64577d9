// Stand-in for the VMware vSphere Storage Policy (SPBM) SDK data object of the same name (no registry
// serves it). A plain bean filled in by the in-memory storage-policy stand-in.
package com.vmware.pbm;

import java.util.ArrayList;
import java.util.List;

/** The capabilities of one sub-category */
public class PbmCapabilityMetadataPerCategory {

    private String subCategory;

    private List<PbmCapabilityMetadata> capabilityMetadata = new ArrayList<>();

    public String getSubCategory() {
        return subCategory;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }

    public List<PbmCapabilityMetadata> getCapabilityMetadata() {
        return capabilityMetadata;
    }

    public void setCapabilityMetadata(List<PbmCapabilityMetadata> capabilityMetadata) {
        this.capabilityMetadata = capabilityMetadata;
    }
}
