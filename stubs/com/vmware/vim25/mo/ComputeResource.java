// Stand-in for the VMware vSphere SDK (vim25 managed object layer, vijava-style fork) used by the program;
// no registry serves it. A plain in-memory stand-in of a vSphere host: objects live in VsphereInventory.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;

/**
 * A compute resource: its hosts are the HostSystem objects beneath it in the inventory.
 */
public class ComputeResource extends ManagedEntity {

    public ComputeResource(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public HostSystem[] getHosts() {
        List<HostSystem> hosts = new ArrayList<>();
        for (VsphereInventory.EntityRecord child : children("HostSystem")) {
            hosts.add(new HostSystem(getServerConnection(), new ManagedObjectReference(child.type, child.morId)));
        }
        return hosts.toArray(new HostSystem[0]);
    }

    /** The root resource pool of the compute resource. */
    public ResourcePool getResourcePool() {
        for (VsphereInventory.EntityRecord child : children(null)) {
            if ("ResourcePool".equals(child.type)) {
                return new ResourcePool(getServerConnection(), new ManagedObjectReference("ResourcePool", child.morId));
            }
        }
        return null;
    }

    public EnvironmentBrowser getEnvironmentBrowser() {
        return new EnvironmentBrowser(getServerConnection(),
                new ManagedObjectReference("EnvironmentBrowser", "envbrowser-" + getMOR().getValue()), getMOR().getValue());
    }
}
