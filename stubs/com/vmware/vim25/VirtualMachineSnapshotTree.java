// Stand-in for the VMware vSphere SDK (vim25 data object) used by the program; no registry serves the
// fork of the SDK the code is written against. Minimal: only the members the job run engine calls.
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

/** One snapshot of a VM in its snapshot tree, with its children. */
public class VirtualMachineSnapshotTree {

    /** Public as in the SDK the code uses, which reads it directly. */
    public ManagedObjectReference snapshot;
    private String name;
    private XMLGregorianCalendar createTime;
    private VirtualMachineSnapshotTree[] childSnapshotList;

    public ManagedObjectReference getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(ManagedObjectReference snapshot) {
        this.snapshot = snapshot;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public XMLGregorianCalendar getCreateTime() {
        return createTime;
    }

    public void setCreateTime(XMLGregorianCalendar createTime) {
        this.createTime = createTime;
    }

    public VirtualMachineSnapshotTree[] getChildSnapshotList() {
        return childSnapshotList;
    }

    public void setChildSnapshotList(VirtualMachineSnapshotTree[] childSnapshotList) {
        this.childSnapshotList = childSnapshotList;
    }
}
