// Stand-in for the VMware vSphere Storage Policy (SPBM) SDK data object of the same name (no registry
// serves it). A plain bean filled in by the in-memory storage-policy stand-in.
package com.vmware.pbm;

import java.util.ArrayList;
import java.util.List;

/** A capability used in a rule */
public class PbmCapabilityInstance {

    private PbmCapabilityMetadataUniqueId id;

    private List<PbmCapabilityConstraintInstance> constraint = new ArrayList<>();

    public PbmCapabilityMetadataUniqueId getId() {
        return id;
    }

    public void setId(PbmCapabilityMetadataUniqueId id) {
        this.id = id;
    }

    public List<PbmCapabilityConstraintInstance> getConstraint() {
        return constraint;
    }

    public void setConstraint(List<PbmCapabilityConstraintInstance> constraint) {
        this.constraint = constraint;
    }
}
