// Stand-in for the VMware vSphere SDK (vim25 data object) used by the program; no registry serves the
// fork of the SDK the code is written against. Minimal: only the members the job run engine calls.
package com.vmware.vim25;

/** A virtual disk of a VM. */
public class VirtualDisk extends VirtualDevice {

    private String[] iofilter;

    private long capacityInKB;

    public long getCapacityInKB() {
        return capacityInKB;
    }

    public void setCapacityInKB(long capacityInKB) {
        this.capacityInKB = capacityInKB;
    }

    /** The ids of the I/O filters attached to the disk, or null when none. */
    public String[] getIofilter() {
        return iofilter;
    }

    public void setIofilter(String[] iofilter) {
        this.iofilter = iofilter;
    }

    /** How many I/O filters are attached (the fork's helper). */
    public int getIofilterLength() {
        return iofilter == null ? 0 : iofilter.length;
    }
}
