// Stand-in for the VMware vSphere Storage Policy (SPBM) SDK data object of the same name (no registry
// serves it). A plain bean filled in by the in-memory storage-policy stand-in.
package com.vmware.pbm;

/** What a new storage policy holds */
public class PbmCapabilityProfileCreateSpec {

    private String name;

    private String description;

    private String category;

    private PbmProfileResourceType resourceType;

    private PbmCapabilityConstraints constraints;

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

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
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
