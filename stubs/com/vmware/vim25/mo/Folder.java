// Stand-in for the VMware vSphere SDK (vim25 managed object layer, vijava-style fork) used by the program;
// no registry serves it. A plain in-memory stand-in of a vSphere host: objects live in VsphereInventory.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of the inventory.
 */
public class Folder extends ManagedEntity {

    public Folder(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    /** The folder that holds this one, or null when the parent is not a folder. */
    public Folder getFolder() {
        ManagedEntity parent = getParent();
        return parent instanceof Folder folder ? folder : null;
    }

    /** The objects directly inside the folder. */
    public ManagedEntity[] getChildEntity() {
        List<ManagedEntity> result = new ArrayList<>();
        for (VsphereInventory.EntityRecord child : children(null)) {
            result.add(create(getServerConnection(), new ManagedObjectReference(child.type, child.morId)));
        }
        // VMs hang under their resource pool; the folder they are filed in is an attribute.
        for (VsphereInventory.EntityRecord vm : VsphereInventory.host(getServerConnection().getIp()).ofType("VirtualMachine")) {
            if (getMOR().getValue().equals(vm.attributes.get("folder")) && !getMOR().getValue().equals(vm.parent)) {
                result.add(create(getServerConnection(), new ManagedObjectReference(vm.type, vm.morId)));
            }
        }
        return result.toArray(new ManagedEntity[0]);
    }
}
