// Stand-in for the VMware vSphere SDK (vim25 data object) used by the program; no registry serves the
// fork of the SDK the code is written against. Minimal: only the members the job run engine calls.
package com.vmware.vim25;

/** The virtual hardware of a VM: its devices. */
public class VirtualHardware {

    private VirtualDevice[] device = new VirtualDevice[0];

    public VirtualDevice[] getDevice() {
        return device;
    }

    public void setDevice(VirtualDevice[] device) {
        this.device = device;
    }
}
