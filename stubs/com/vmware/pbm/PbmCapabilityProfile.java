// Stand-in for the VMware vSphere Storage Policy (SPBM) SDK data object of the same name (no registry
// serves it). A plain bean filled in by the in-memory storage-policy stand-in.
package com.vmware.pbm;

/** A storage policy made of capability rules */
public class PbmCapabilityProfile extends PbmProfile {

    private String profileCategory;

    private PbmProfileResourceType resourceType;

    private PbmCapabilityConstraints constraints;

    public String getProfileCategory() {
        return profileCategory;
    }

    public void setProfileCategory(String profileCategory) {
        this.profileCategory = profileCategory;
    }

    public PbmProfileResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(PbmProfileResourceType resourceType) {
        this.resourceType = resourceType;
    }

    public PbmCapabilityConstraints getConstraints() {
        return constraints;
    }

    public void setConstraints(PbmCapabilityConstraints constraints) {
        this.constraints = constraints;
    }
}
