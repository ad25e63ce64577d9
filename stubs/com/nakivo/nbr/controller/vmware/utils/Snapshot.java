// Stand-in for the program maker's controller library (com.nakivo.nbr.controller), which no registry serves.
// Minimal own code: only the members the job run engine calls.
package com.nakivo.nbr.controller.vmware.utils;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.VsphereInventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Snapshot helpers of the controller library.
 */
public final class Snapshot {

    private Snapshot() {
    }

    /**
     * Removes the snapshot from the snapshot tree of the VM that owns it on the service's host.
     * Its children move up to its parent.
     */
    public static void remove(ManagedObjectReference snapshot, VmwareService service, Boolean removeChildren) {
        for (VsphereInventory.VmRecord vm : VsphereInventory.host(service.getHost()).vms.values()) {
            VirtualMachineSnapshotInfo info = vm.snapshot;
            if (info != null) {
                info.setRootSnapshotList(removeFrom(info.getRootSnapshotList(), snapshot, Boolean.TRUE.equals(removeChildren)));
            }
        }
    }

    private static VirtualMachineSnapshotTree[] removeFrom(VirtualMachineSnapshotTree[] nodes, ManagedObjectReference snapshot, boolean removeChildren) {
        if (nodes == null) {
            return null;
        }
        List<VirtualMachineSnapshotTree> result = new ArrayList<>();
        for (VirtualMachineSnapshotTree node : nodes) {
            if (snapshot.equals(node.getSnapshot())) {
                if (!removeChildren && node.getChildSnapshotList() != null) {
                    result.addAll(Arrays.asList(node.getChildSnapshotList()));
                }
            } else {
                node.setChildSnapshotList(removeFrom(node.getChildSnapshotList(), snapshot, removeChildren));
                result.add(node);
            }
        }
        return result.toArray(new VirtualMachineSnapshotTree[0]);
    }
}
