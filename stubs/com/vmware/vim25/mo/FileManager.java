// Stand-in for the VMware vSphere SDK (vim25 managed object layer, vijava-style fork) used by the program;
// no registry serves it. A plain in-memory stand-in of a vSphere host: objects live in VsphereInventory.
package com.vmware.vim25.mo;

import com.vmware.vim25.FileFault;

/**
 * Datastore file operations of the in-memory host.
 */
public class FileManager {

    private final ServerConnection serverConnection;

    public FileManager(ServerConnection serverConnection) {
        this.serverConnection = serverConnection;
    }

    /**
     * Deletes "[datastore] path" (and everything under it when it is a folder).
     */
    public Task deleteDatastoreFile_Task(String name, Datacenter datacenter) {
        java.util.Map<String, byte[]> files = VsphereInventory.host(serverConnection.getIp()).datastoreFiles;
        boolean removed = files.remove(name) != null;
        String prefix = name.endsWith("/") ? name : name + "/";
        removed |= files.keySet().removeIf(key -> key.startsWith(prefix));
        if (!removed) {
            FileFault fault = new FileFault();
            fault.setFile(name);
            return Task.failed(serverConnection, "DeleteDatastoreFile_Task", fault, "File " + name + " was not found");
        }
        return Task.succeeded(serverConnection, "DeleteDatastoreFile_Task", null);
    }
}
