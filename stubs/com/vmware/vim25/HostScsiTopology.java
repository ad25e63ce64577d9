// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** The SCSI topology of a host */
public class HostScsiTopology {

    private HostScsiTopologyInterface[] adapter;

    public HostScsiTopologyInterface[] getAdapter() {
        return adapter;
    }

    public void setAdapter(HostScsiTopologyInterface[] adapter) {
        this.adapter = adapter;
    }
}
