// Stand-in for the VMware vSphere SDK (vim25 managed object layer, vijava-style fork) used by the program;
// no registry serves it. A plain in-memory stand-in of a vSphere host: objects live in VsphereInventory.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;

/**
 * A resource pool (or vApp) of a host or cluster: its child pools and the VMs that take their
 * resources from it.
 */
public class ResourcePool extends ManagedEntity {

    public ResourcePool(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public ResourcePool[] getResourcePools() {
        List<ResourcePool> result = new ArrayList<>();
        for (VsphereInventory.EntityRecord child : children(null)) {
            if ("ResourcePool".equals(child.type) || "VirtualApp".equals(child.type)) {
                result.add(new ResourcePool(getServerConnection(), new ManagedObjectReference(child.type, child.morId)));
            }
        }
        return result.toArray(new ResourcePool[0]);
    }

    public VirtualMachine[] getVMs() {
        List<VirtualMachine> result = new ArrayList<>();
        for (VsphereInventory.EntityRecord vm : VsphereInventory.host(getServerConnection().getIp()).ofType("VirtualMachine")) {
            if (getMOR().getValue().equals(vm.attributes.get("resourcePool"))) {
                result.add(new VirtualMachine(getServerConnection(), new ManagedObjectReference("VirtualMachine", vm.morId)));
            }
        }
        return result.toArray(new VirtualMachine[0]);
    }
}
