// Stand-in for the VMware vSphere Storage Policy (SPBM) SDK data object of the same name (no registry
// serves it). A plain bean filled in by the in-memory storage-policy stand-in.
package com.vmware.pbm;

import java.util.ArrayList;
import java.util.List;

/** One rule set */
public class PbmCapabilitySubProfile {

    private String name;

    private List<PbmCapabilityInstance> capability = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<PbmCapabilityInstance> getCapability() {
        return capability;
    }

    public void setCapability(List<PbmCapabilityInstance> capability) {
        this.capability = capability;
    }
}
