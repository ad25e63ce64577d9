// Stand-in for the VMware vSphere SDK (vim25 data object) used by the program; no registry serves the
// fork of the SDK the code is written against. Minimal: only the members the job run engine calls.
package com.vmware.vim25;

/** A controller devices are attached to, on a bus number. */
public class VirtualController extends VirtualDevice {

    private int busNumber;

    public int getBusNumber() {
        return busNumber;
    }

    public void setBusNumber(int busNumber) {
        this.busNumber = busNumber;
    }
}
