// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** A VMFS volume: the disk partitions (extents) it spans */
public class HostVmfsVolume {

    private HostScsiDiskPartition[] extent;

    public HostScsiDiskPartition[] getExtent() {
        return extent;
    }

    public void setExtent(HostScsiDiskPartition[] extent) {
        this.extent = extent;
    }
}
