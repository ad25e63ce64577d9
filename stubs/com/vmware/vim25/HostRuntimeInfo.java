// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** Run-time state of an ESXi host */
public class HostRuntimeInfo {

    private HostSystemConnectionState connectionState;

    private HostSystemPowerState powerState;

    private boolean inMaintenanceMode;

    public HostSystemConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(HostSystemConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public HostSystemPowerState getPowerState() {
        return powerState;
    }

    public void setPowerState(HostSystemPowerState powerState) {
        this.powerState = powerState;
    }

    public boolean isInMaintenanceMode() {
        return inMaintenanceMode;
    }

    public void setInMaintenanceMode(boolean inMaintenanceMode) {
        this.inMaintenanceMode = inMaintenanceMode;
    }
}
