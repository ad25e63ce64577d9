// Stand-in for the VMware vSphere SDK (vim25 managed object layer, vijava-style fork) used by the program;
// no registry serves it. A plain in-memory stand-in of a vSphere host: objects live in VsphereInventory.
package com.vmware.vim25.mo;

import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostVmfsVolume;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VmfsDatastoreInfo;

/**
 * A datastore. Capacity and free space come from the inventory attributes "capacity" and
 * "freeSpace" (bytes).
 */
public class Datastore extends ManagedEntity {

    public Datastore(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    /**
     * @throws com.vmware.vim25.ManagedObjectNotFound when the host has no such datastore
     */
    public DatastoreSummary getSummary() {
        VsphereInventory.EntityRecord entity = entity();
        if (entity == null) {
            throw new com.vmware.vim25.ManagedObjectNotFound();
        }
        DatastoreSummary summary = new DatastoreSummary();
        summary.setDatastore(getMOR());
        summary.setName(getName());
        summary.setUrl(url());
        summary.setAccessible(true);
        summary.setType(entity == null ? "VMFS" : entity.attribute("type", "VMFS"));
        summary.setCapacity(Long.parseLong(entity == null ? "0" : entity.attribute("capacity", "0")));
        summary.setFreeSpace(Long.parseLong(entity == null ? "0" : entity.attribute("freeSpace", "0")));
        return summary;
    }

    /**
     * A VMFS datastore's info is a VmfsDatastoreInfo; the disk of its one extent is the inventory
     * attribute "disk" (its canonical name, e.g. naa.&lt;device id&gt;), none when the attribute is absent.
     */
    public DatastoreInfo getInfo() {
        VsphereInventory.EntityRecord entity = entity();
        DatastoreInfo info = new DatastoreInfo();
        if (entity != null && "VMFS".equals(entity.attribute("type", "VMFS"))) {
            String disk = entity.attribute("disk", null);
            HostScsiDiskPartition extent = new HostScsiDiskPartition();
            extent.setDiskName(disk);
            HostVmfsVolume vmfs = new HostVmfsVolume();
            vmfs.setExtent(disk == null ? new HostScsiDiskPartition[0] : new HostScsiDiskPartition[] {extent});
            VmfsDatastoreInfo vmfsInfo = new VmfsDatastoreInfo();
            vmfsInfo.setVmfs(vmfs);
            info = vmfsInfo;
        }
        info.setName(getName());
        info.setUrl(url());
        DatastoreSummary summary = getSummary();
        info.setFreeSpace(summary.getFreeSpace());
        return info;
    }

    private String url() {
        return "ds:///vmfs/volumes/" + getMOR().getValue() + "/";
    }
}
