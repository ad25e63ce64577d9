/*
 * Collects one organization VDC together with its networks and storage policy references.
 * VcloudService.getVirtualDatacenters copies the scalar fields from an adminOrgVdc query record.
 * It then runs two further queries filtered by linkToDetails and appends their results to the two
 * lists. Values stay text except the hardware version, which is parsed to a number.
 */
package com.company.product.libs.vcloud.model;

import java.util.ArrayList;
import java.util.List;

/** An organization VDC as the admin query service lists it (flags and counts as text) */
public class VdcRecord {

    private String name;

    private String description;

    /**
     * Filled from the record's "href". It doubles as the key of the follow-up network and storage
     * policy queries, which filter on "vdc==" plus this value, so it must be set before those
     * lists are filled.
     */
    private String linkToDetails;

    private String orgName;

    /**
     * Filled from the "org" key; vcHref below comes from "vc".
     */
    private String orgHref;

    private String vcName;

    private String vcHref;

    private String allocationModel;

    private String isEnabled;

    private String isBusy;

    private String isFastProvisioned;

    private String isThinProvisioned;

    private String isVCEnabled;

    private String status;

    /**
     * Filled from the record's "numberOfNetworks" key, so it holds a count as text.
     */
    private String usedNetworksInVdc;

    /**
     * Numeric form of the "vmx-N" text: "vmx-19" has its "vmx-" removed and becomes 19. It is null
     * when the record has no such value.
     */
    private Long maxSupportedHardwareVersion;

    /**
     * Filled from the single "resourcePoolMoref" value, as text.
     */
    private String resourcePoolRefs;

    /**
     * Starts as an empty list so the service can add networks without a null check; a VDC with no
     * networks keeps it empty. setVdcNetworks replaces the list object itself rather than copying
     * into it.
     */
    private List<VdcNetworkRecord> vdcNetworks = new ArrayList<>();

    /**
     * References built from the storage policy query. Their href, name and id come from the
     * record, while getVirtualDatacenters sets type to the fixed vdcStorageProfile JSON media
     * type.
     */
    private List<ReferenceType> vdcStorageProfiles = new ArrayList<>();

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

    public String getLinkToDetails() {
        return linkToDetails;
    }

    public void setLinkToDetails(String linkToDetails) {
        this.linkToDetails = linkToDetails;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getOrgHref() {
        return orgHref;
    }

    public void setOrgHref(String orgHref) {
        this.orgHref = orgHref;
    }

    public String getVcName() {
        return vcName;
    }

    public void setVcName(String vcName) {
        this.vcName = vcName;
    }

    public String getVcHref() {
        return vcHref;
    }

    public void setVcHref(String vcHref) {
        this.vcHref = vcHref;
    }

    public String getAllocationModel() {
        return allocationModel;
    }

    public void setAllocationModel(String allocationModel) {
        this.allocationModel = allocationModel;
    }

    public String getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(String isEnabled) {
        this.isEnabled = isEnabled;
    }

    public String getIsBusy() {
        return isBusy;
    }

    public void setIsBusy(String isBusy) {
        this.isBusy = isBusy;
    }

    public String getIsFastProvisioned() {
        return isFastProvisioned;
    }

    public void setIsFastProvisioned(String isFastProvisioned) {
        this.isFastProvisioned = isFastProvisioned;
    }

    public String getIsThinProvisioned() {
        return isThinProvisioned;
    }

    public void setIsThinProvisioned(String isThinProvisioned) {
        this.isThinProvisioned = isThinProvisioned;
    }

    public String getIsVCEnabled() {
        return isVCEnabled;
    }

    public void setIsVCEnabled(String isVCEnabled) {
        this.isVCEnabled = isVCEnabled;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUsedNetworksInVdc() {
        return usedNetworksInVdc;
    }

    public void setUsedNetworksInVdc(String usedNetworksInVdc) {
        this.usedNetworksInVdc = usedNetworksInVdc;
    }

    public Long getMaxSupportedHardwareVersion() {
        return maxSupportedHardwareVersion;
    }

    public void setMaxSupportedHardwareVersion(Long maxSupportedHardwareVersion) {
        this.maxSupportedHardwareVersion = maxSupportedHardwareVersion;
    }

    public String getResourcePoolRefs() {
        return resourcePoolRefs;
    }

    public void setResourcePoolRefs(String resourcePoolRefs) {
        this.resourcePoolRefs = resourcePoolRefs;
    }

    public List<VdcNetworkRecord> getVdcNetworks() {
        return vdcNetworks;
    }

    public void setVdcNetworks(List<VdcNetworkRecord> vdcNetworks) {
        this.vdcNetworks = vdcNetworks;
    }

    public List<ReferenceType> getVdcStorageProfiles() {
        return vdcStorageProfiles;
    }

    public void setVdcStorageProfiles(List<ReferenceType> vdcStorageProfiles) {
        this.vdcStorageProfiles = vdcStorageProfiles;
    }
}
