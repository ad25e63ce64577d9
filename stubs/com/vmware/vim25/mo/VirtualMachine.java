// Stand-in for the VMware vSphere SDK (vim25 managed object layer, vijava-style fork) used by the program;
// no registry serves it. A plain in-memory stand-in of a vSphere host: objects live in VsphereInventory.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineSnapshotInfo;

/**
 * A VM on the host, read from the in-memory inventory.
 */
public class VirtualMachine extends ManagedEntity {

    public VirtualMachine(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    private VsphereInventory.VmRecord record() {
        return VsphereInventory.vm(getServerConnection().getIp(), getMOR().getValue());
    }

    @Override
    public String getName() {
        return record().config.getName();
    }

    public VirtualMachineConfigInfo getConfig() {
        return record().config;
    }

    public VirtualMachineRuntimeInfo getRuntime() {
        return record().runtime;
    }

    /**
     * @return the snapshots, or null when the VM has none
     */
    public VirtualMachineSnapshotInfo getSnapshot() {
        return record().snapshot;
    }
}
