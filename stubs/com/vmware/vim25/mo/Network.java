// Stand-in for the VMware vSphere SDK (vim25 managed object layer, vijava-style fork) used by the program;
// no registry serves it. A plain in-memory stand-in of a vSphere host: objects live in VsphereInventory.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;

/**
 * A network (port group) of a datacenter.
 */
public class Network extends ManagedEntity {

    public Network(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }
}
