// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in reads it.
package com.vmware.vim25;

/** A standard virtual switch of a host; without a bridge it has no uplinks */
public class HostVirtualSwitchSpec {

    private int numPorts;

    public int getNumPorts() {
        return numPorts;
    }

    public void setNumPorts(int numPorts) {
        this.numPorts = numPorts;
    }
}
