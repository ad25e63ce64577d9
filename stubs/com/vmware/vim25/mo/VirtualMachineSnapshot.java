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
 * snapshot tree.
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
