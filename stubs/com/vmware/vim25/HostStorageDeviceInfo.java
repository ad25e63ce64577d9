// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** Storage devices of a host */
public class HostStorageDeviceInfo {

    private HostHostBusAdapter[] hostBusAdapter;

    private ScsiLun[] scsiLun;

    private HostScsiTopology scsiTopology;

    public HostHostBusAdapter[] getHostBusAdapter() {
        return hostBusAdapter;
    }

    public void setHostBusAdapter(HostHostBusAdapter[] hostBusAdapter) {
        this.hostBusAdapter = hostBusAdapter;
    }

    public ScsiLun[] getScsiLun() {
        return scsiLun;
    }

    public void setScsiLun(ScsiLun[] scsiLun) {
        this.scsiLun = scsiLun;
    }

    public HostScsiTopology getScsiTopology() {
        return scsiTopology;
    }

    public void setScsiTopology(HostScsiTopology scsiTopology) {
        this.scsiTopology = scsiTopology;
    }
}
