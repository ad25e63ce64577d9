// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** A SCSI target and its LUNs */
public class HostScsiTopologyTarget {

    private String key;

    private int target;

    private HostScsiTopologyLun[] lun;

    private HostTargetTransport transport;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getTarget() {
        return target;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public HostScsiTopologyLun[] getLun() {
        return lun;
    }

    public void setLun(HostScsiTopologyLun[] lun) {
        this.lun = lun;
    }

    public HostTargetTransport getTransport() {
        return transport;
    }

    public void setTransport(HostTargetTransport transport) {
        this.transport = transport;
    }
}
