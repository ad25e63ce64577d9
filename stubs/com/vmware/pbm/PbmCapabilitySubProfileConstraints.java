// Stand-in for the VMware vSphere Storage Policy (SPBM) SDK data object of the same name (no registry
// serves it). A plain bean filled in by the in-memory storage-policy stand-in.
package com.vmware.pbm;

import java.util.ArrayList;
import java.util.List;

/** Rule sets of a policy */
public class PbmCapabilitySubProfileConstraints extends PbmCapabilityConstraints {

    private List<PbmCapabilitySubProfile> subProfiles = new ArrayList<>();

    public List<PbmCapabilitySubProfile> getSubProfiles() {
        return subProfiles;
    }

    public void setSubProfiles(List<PbmCapabilitySubProfile> subProfiles) {
        this.subProfiles = subProfiles;
    }
}
