// Stand-in for the VMware vSphere SDK (vim25 managed object layer, vijava-style fork) used by the program;
// no registry serves it. A plain in-memory stand-in of a vSphere host: objects live in VsphereInventory.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;

/**
 * A named entity of the inventory.
 */
public class ManagedEntity extends ManagedObject {

    public ManagedEntity(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    protected VsphereInventory.EntityRecord entity() {
        return VsphereInventory.entity(getServerConnection().getIp(), getMOR().getValue());
    }

    public String getName() {
        VsphereInventory.EntityRecord entity = entity();
        return entity == null ? getMOR().getValue() : entity.name;
    }

    /**
     * The parent in the inventory tree, as an object of its own type, or null at the root.
     */
    public ManagedEntity getParent() {
        VsphereInventory.EntityRecord entity = entity();
        if (entity == null || entity.parent == null) {
            return null;
        }
        VsphereInventory.EntityRecord parent = VsphereInventory.entity(getServerConnection().getIp(), entity.parent);
        if (parent == null) {
            return null;
        }
        return create(getServerConnection(), new ManagedObjectReference(parent.type, parent.morId));
    }

    /**
     * An object of the class that matches the reference's type.
     */
    public static ManagedEntity create(ServerConnection sc, ManagedObjectReference mor) {
        switch (String.valueOf(mor.getType())) {
            case "Datacenter":
                return new Datacenter(sc, mor);
            case "Folder":
                return new Folder(sc, mor);
            case "ClusterComputeResource":
                return new ClusterComputeResource(sc, mor);
            case "ComputeResource":
                return new ComputeResource(sc, mor);
            case "HostSystem":
                return new HostSystem(sc, mor);
            case "ResourcePool":
            case "VirtualApp":
                return new ResourcePool(sc, mor);
            case "Datastore":
                return new Datastore(sc, mor);
            case "StoragePod":
                return new StoragePod(sc, mor);
            case "Network":
            case "DistributedVirtualPortgroup":
            case "OpaqueNetwork":
                return new Network(sc, mor);
            case "VirtualMachine":
                return new VirtualMachine(sc, mor);
            default:
                return new ManagedEntity(sc, mor);
        }
    }

    /** The children of this entity of the given type. */
    protected java.util.List<VsphereInventory.EntityRecord> children(String type) {
        java.util.List<VsphereInventory.EntityRecord> result = new java.util.ArrayList<>();
        for (VsphereInventory.EntityRecord child : VsphereInventory.host(getServerConnection().getIp()).children(getMOR().getValue())) {
            if (type == null || type.equals(child.type)) {
                result.add(child);
            }
        }
        return result;
    }
}
