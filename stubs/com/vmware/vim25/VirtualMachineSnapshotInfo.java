// Stand-in for the VMware vSphere SDK (vim25 data object) used by the program; no registry serves the
// fork of the SDK the code is written against. Minimal: only the members the job run engine calls.
package com.vmware.vim25;

/** The snapshots of a VM: the roots of its snapshot tree. */
public class VirtualMachineSnapshotInfo {

    private VirtualMachineSnapshotTree[] rootSnapshotList = new VirtualMachineSnapshotTree[0];

    public VirtualMachineSnapshotTree[] getRootSnapshotList() {
        return rootSnapshotList;
    }

    public void setRootSnapshotList(VirtualMachineSnapshotTree[] rootSnapshotList) {
        this.rootSnapshotList = rootSnapshotList;
    }
}
