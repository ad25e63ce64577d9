package com.company.product.hypervisors.vmware.discovery.core.model;

/**
 * A VM addressed on its vSphere host: the managed object id and how to reach the host.
 */
public class VmwareVmInfo {

    private String morId;
    private VmwareHostInfo hostInfo;

    public VmwareVmInfo() {
    }

    public VmwareVmInfo(String morId, VmwareHostInfo hostInfo) {
        this.morId = morId;
        this.hostInfo = hostInfo;
    }

    public String getMorId() {
        return morId;
    }

    public VmwareVmInfo setMorId(String morId) {
        this.morId = morId;
        return this;
    }

    public VmwareHostInfo getHostInfo() {
        return hostInfo;
    }

    public VmwareVmInfo setHostInfo(VmwareHostInfo hostInfo) {
        this.hostInfo = hostInfo;
        return this;
    }

    @Override
    public String toString() {
        return "VmwareVmInfo{morId='" + morId + "', hostInfo=" + hostInfo + '}';
    }
}
