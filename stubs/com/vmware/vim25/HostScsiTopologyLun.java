// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** A LUN of a target */
public class HostScsiTopologyLun {

    private String key;

    private int lun;

    private String scsiLun;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getLun() {
        return lun;
    }

    public void setLun(int lun) {
        this.lun = lun;
    }

    public String getScsiLun() {
        return scsiLun;
    }

    public void setScsiLun(String scsiLun) {
        this.scsiLun = scsiLun;
    }
}
