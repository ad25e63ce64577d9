// Stand-in for the VMware vSphere SDK (vim25 data object) used by the program; no registry serves the
// fork of the SDK the code is written against. Minimal: only the members the job run engine calls.
package com.vmware.vim25;

/** The configuration of a VM: name, guest id and virtual hardware. */
public class VirtualMachineConfigInfo {

    private String name;
    private String guestId;
    private VirtualHardware hardware = new VirtualHardware();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGuestId() {
        return guestId;
    }

    public void setGuestId(String guestId) {
        this.guestId = guestId;
    }

    public VirtualHardware getHardware() {
        return hardware;
    }

    public void setHardware(VirtualHardware hardware) {
        this.hardware = hardware;
    }
}
