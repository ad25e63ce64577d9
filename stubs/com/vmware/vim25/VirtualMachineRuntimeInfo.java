// Stand-in for the VMware vSphere SDK (vim25 data object) used by the program; no registry serves the
// fork of the SDK the code is written against. Minimal: only the members the job run engine calls.
package com.vmware.vim25;

/** Runtime state of a VM. */
public class VirtualMachineRuntimeInfo {
    private ManagedObjectReference host;


    private VirtualMachinePowerState powerState = VirtualMachinePowerState.POWERED_OFF;

    public VirtualMachinePowerState getPowerState() {
        return powerState;
    }

    public void setPowerState(VirtualMachinePowerState powerState) {
        this.powerState = powerState;
    }

    /** The host the VM runs on. */
    public ManagedObjectReference getHost() {
        return host;
    }

    public void setHost(ManagedObjectReference host) {
        this.host = host;
    }
}
