// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** The iSCSI adapter of an ESXi host */
public class HostInternetScsiHba extends HostHostBusAdapter {

    private String iScsiName;

    private HostInternetScsiHbaStaticTarget[] configuredStaticTarget;

    public String getIScsiName() {
        return iScsiName;
    }

    public void setIScsiName(String iScsiName) {
        this.iScsiName = iScsiName;
    }

    public HostInternetScsiHbaStaticTarget[] getConfiguredStaticTarget() {
        return configuredStaticTarget;
    }

    public void setConfiguredStaticTarget(HostInternetScsiHbaStaticTarget[] configuredStaticTarget) {
        this.configuredStaticTarget = configuredStaticTarget;
    }
}
