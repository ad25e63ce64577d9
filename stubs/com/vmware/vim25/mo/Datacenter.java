// Stand-in for the VMware vSphere SDK (vim25 managed object layer, vijava-style fork) used by the program;
// no registry serves it. A plain in-memory stand-in of a vSphere host: objects live in VsphereInventory.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;

/**
 * A datacenter of the vCenter inventory, with its four system folders (host, vm, datastore,
 * network).
 */
public class Datacenter extends ManagedEntity {

    public Datacenter(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    private Folder systemFolder(String name) {
        for (VsphereInventory.EntityRecord child : children("Folder")) {
            if (name.equals(child.name)) {
                return new Folder(getServerConnection(), new ManagedObjectReference("Folder", child.morId));
            }
        }
        return null;
    }

    public Folder getHostFolder() {
        return systemFolder("host");
    }

    public Folder getVmFolder() {
        return systemFolder("vm");
    }

    public Folder getDatastoreFolder() {
        return systemFolder("datastore");
    }

    public Folder getNetworkFolder() {
        return systemFolder("network");
    }
}
