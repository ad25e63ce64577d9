package com.company.product.hypervisors.vcloud.discovery.core.model;

/**
 * A Cloud Director VM addressed on its backing vCenter: the managed object id and how to reach
 * the vCenter.
 */
public class VcloudVmInfo {

    private String morId;
    private VirtualCenterHostInfo hostInfo;

    public String getMorId() {
        return morId;
    }

    public VcloudVmInfo setMorId(String morId) {
        this.morId = morId;
        return this;
    }

    public VirtualCenterHostInfo getHostInfo() {
        return hostInfo;
    }

    public VcloudVmInfo setHostInfo(VirtualCenterHostInfo hostInfo) {
        this.hostInfo = hostInfo;
        return this;
    }

    @Override
    public String toString() {
        return "VcloudVmInfo{morId='" + morId + "', hostInfo=" + hostInfo + '}';
    }
}
