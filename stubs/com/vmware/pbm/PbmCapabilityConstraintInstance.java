// Stand-in for the VMware vSphere Storage Policy (SPBM) SDK data object of the same name (no registry
// serves it). A plain bean filled in by the in-memory storage-policy stand-in.
package com.vmware.pbm;

import java.util.ArrayList;
import java.util.List;

/** A constraint on a capability */
public class PbmCapabilityConstraintInstance {

    private List<PbmCapabilityPropertyInstance> propertyInstance = new ArrayList<>();

    public List<PbmCapabilityPropertyInstance> getPropertyInstance() {
        return propertyInstance;
    }

    public void setPropertyInstance(List<PbmCapabilityPropertyInstance> propertyInstance) {
        this.propertyInstance = propertyInstance;
    }
}
