// Stand-in for the VMware vSphere SDK (vim25 managed object layer, vijava-style fork) used by the program;
// no registry serves it. A plain in-memory stand-in of a vSphere host: objects live in VsphereInventory.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;

/**
 * A managed object on the host, addressed by its reference.
 */
public class ManagedObject {

    private final ServerConnection serverConnection;
    private final ManagedObjectReference mor;

    public ManagedObject(ServerConnection serverConnection, ManagedObjectReference mor) {
        this.serverConnection = serverConnection;
        this.mor = mor;
    }

    public ServerConnection getServerConnection() {
        return serverConnection;
    }

    public ManagedObjectReference getMOR() {
        return mor;
    }

    /**
     * A property by its path, e.g. "config.files.vmPathName"; null when the host has no value.
     */
    public Object getCurrentProperty(String propertyName) {
        return VsphereInventory.vm(serverConnection.getIp(), mor.getValue()).properties.get(propertyName);
    }
}
