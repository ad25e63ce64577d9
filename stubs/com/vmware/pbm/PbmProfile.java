// Stand-in for the VMware vSphere Storage Policy (SPBM) SDK data object of the same name (no registry
// serves it). A plain bean filled in by the in-memory storage-policy stand-in.
package com.vmware.pbm;

/** A storage policy */
public class PbmProfile {

    private PbmProfileId profileId;

    private String name;

    private String description;

    public PbmProfileId getProfileId() {
        return profileId;
    }

    public void setProfileId(PbmProfileId profileId) {
        this.profileId = profileId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
