// Stand-in for the VMware vSphere SDK (vim25 managed object layer, vijava-style fork) used by the program;
// no registry serves it. A plain in-memory stand-in of a vSphere host: objects live in VsphereInventory.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineSnapshotTree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A snapshot of a VM. Removing it drops it (and, if asked, its children) from the owning VM's
 * snapshot tree; reverting to it makes it the VM's current snapshot.
 */
public class VirtualMachineSnapshot extends ManagedObject {

    public VirtualMachineSnapshot(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public Task removeSnapshot_Task(boolean removeChildren) {
        return removeSnapshot_Task(removeChildren, Boolean.TRUE);
    }

    public Task removeSnapshot_Task(boolean removeChildren, Boolean consolidate) {
        for (VsphereInventory.VmRecord vm : VsphereInventory.host(getServerConnection().getIp()).vms.values()) {
            if (vm.snapshot != null && vm.snapshot.getRootSnapshotList() != null) {
                vm.snapshot.setRootSnapshotList(remove(vm.snapshot.getRootSnapshotList(), removeChildren));
            }
        }
        return Task.succeeded(getServerConnection(), "RemoveSnapshot_Task", null);
    }

    /**
     * Reverts the owning VM to this snapshot: it becomes the VM's current snapshot and, as the
     * stand-in's snapshots hold no memory state, the VM is powered off. Fails when no VM has it.
     */
    public Task revertToSnapshot_Task(HostSystem host) {
        for (VsphereInventory.VmRecord vm : VsphereInventory.host(getServerConnection().getIp()).vms.values()) {
            if (vm.snapshot != null && vm.snapshot.getRootSnapshotList() != null && contains(vm.snapshot.getRootSnapshotList())) {
                vm.properties.put("currentSnapshot", getMOR());
                vm.runtime.setPowerState(com.vmware.vim25.VirtualMachinePowerState.POWERED_OFF);
                return Task.succeeded(getServerConnection(), "RevertToSnapshot_Task", null);
            }
        }
        com.vmware.vim25.ManagedObjectNotFound fault = new com.vmware.vim25.ManagedObjectNotFound();
        fault.setObj(getMOR());
        return Task.failed(getServerConnection(), "RevertToSnapshot_Task", fault, "The snapshot " + getMOR().getValue() + " does not exist");
    }

    private boolean contains(VirtualMachineSnapshotTree[] trees) {
        for (VirtualMachineSnapshotTree tree : trees) {
            if ((tree.getSnapshot() != null && getMOR().getValue().equals(tree.getSnapshot().getValue()))
                    || (tree.getChildSnapshotList() != null && contains(tree.getChildSnapshotList()))) {
                return true;
            }
        }
        return false;
    }

    private VirtualMachineSnapshotTree[] remove(VirtualMachineSnapshotTree[] trees, boolean removeChildren) {
        List<VirtualMachineSnapshotTree> result = new ArrayList<>();
        for (VirtualMachineSnapshotTree tree : trees) {
            if (tree.getSnapshot() != null && getMOR().getValue().equals(tree.getSnapshot().getValue())) {
                if (!removeChildren && tree.getChildSnapshotList() != null) {
                    result.addAll(Arrays.asList(tree.getChildSnapshotList()));
                }
                continue;
            }
            if (tree.getChildSnapshotList() != null) {
                tree.setChildSnapshotList(remove(tree.getChildSnapshotList(), removeChildren));
            }
            result.add(tree);
        }
        return result.toArray(new VirtualMachineSnapshotTree[0]);
    }
}
