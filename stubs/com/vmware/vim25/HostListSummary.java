// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** Summary of an ESXi host */
public class HostListSummary {

    private ManagedObjectReference host;

    private HostHardwareSummary hardware;

    private HostRuntimeInfo runtime;

    private AboutInfo config;

    private String managementServerIp;

    public ManagedObjectReference getHost() {
        return host;
    }

    public void setHost(ManagedObjectReference host) {
        this.host = host;
    }

    public HostHardwareSummary getHardware() {
        return hardware;
    }

    public void setHardware(HostHardwareSummary hardware) {
        this.hardware = hardware;
    }

    public HostRuntimeInfo getRuntime() {
        return runtime;
    }

    public void setRuntime(HostRuntimeInfo runtime) {
        this.runtime = runtime;
    }

    public AboutInfo getConfig() {
        return config;
    }

    public void setConfig(AboutInfo config) {
        this.config = config;
    }

    public String getManagementServerIp() {
        return managementServerIp;
    }

    public void setManagementServerIp(String managementServerIp) {
        this.managementServerIp = managementServerIp;
    }
}
