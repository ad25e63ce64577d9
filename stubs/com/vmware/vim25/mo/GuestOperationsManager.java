// Stand-in for the VMware vSphere SDK (vim25 managed object layer, vijava-style fork) used by the program;
// no registry serves it. A plain in-memory stand-in of a vSphere host: objects live in VsphereInventory.
package com.vmware.vim25.mo;

/**
 * Entry to the guest file and process operations of a VM.
 */
public class GuestOperationsManager {

    private final ServerConnection serverConnection;

    public GuestOperationsManager(ServerConnection serverConnection) {
        this.serverConnection = serverConnection;
    }

    public GuestFileManager getFileManager(VirtualMachine vm) {
        return new GuestFileManager(serverConnection, vm);
    }

    public GuestProcessManager getProcessManager(VirtualMachine vm) {
        return new GuestProcessManager(serverConnection, vm);
    }
}
