/*
 * Holds one provider host built by VcloudService.getHostByUuid, which copies each field from the
 * host's JSON. A field stays null when the JSON lacks its key or has it as null.
 */
package com.company.product.libs.vcloud.model;

/** An ESXi host of a provider VDC as the admin query service lists it */
public class HostRecord {

    private String name;

    private String href;

    /**
     * Filled from the host's "vmMoRef" key.
     */
    private String morId;

    private String vcName;

    private String vcHref;

    /**
     * Filled from "enabled". Like isBusy ("busy") and isPrepared ("ready"), it keeps the JSON
     * value as text, such as "true", so callers compare strings rather than booleans.
     */
    private String isEnabled;

    private String isBusy;

    private String isPrepared;

    private String state;

    /**
     * Filled from the "hostOsVersion" key.
     */
    private String osVersion;

    private String cpuType;

    /**
     * Parsed with Integer.valueOf from the JSON text. A non-numeric value throws
     * NumberFormatException out of getHostByUuid, so no half-filled record is returned.
     */
    private Integer numOfCpusPackages;

    private Integer numOfCpusLogical;

    /**
     * Parsed with Long.valueOf from "memTotal", so values beyond the int range still fit. It is
     * null when the key is missing.
     */
    private Long memTotal;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getMorId() {
        return morId;
    }

    public void setMorId(String morId) {
        this.morId = morId;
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

    public String getIsPrepared() {
        return isPrepared;
    }

    public void setIsPrepared(String isPrepared) {
        this.isPrepared = isPrepared;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getCpuType() {
        return cpuType;
    }

    public void setCpuType(String cpuType) {
        this.cpuType = cpuType;
    }

    public Integer getNumOfCpusPackages() {
        return numOfCpusPackages;
    }

    public void setNumOfCpusPackages(Integer numOfCpusPackages) {
        this.numOfCpusPackages = numOfCpusPackages;
    }

    public Integer getNumOfCpusLogical() {
        return numOfCpusLogical;
    }

    public void setNumOfCpusLogical(Integer numOfCpusLogical) {
        this.numOfCpusLogical = numOfCpusLogical;
    }

    public Long getMemTotal() {
        return memTotal;
    }

    public void setMemTotal(Long memTotal) {
        this.memTotal = memTotal;
    }
}
