// Stand-in for the VMware vSphere SDK (vim25 managed object layer, vijava-style fork) used by the program;
// no registry serves it. A plain in-memory stand-in of a vSphere host: objects live in VsphereInventory.
package com.vmware.vim25.mo;

/**
 * The entry point of a session with a vSphere host.
 */
public class ServiceInstance implements AutoCloseable {

    private final ServerConnection serverConnection;

    public ServiceInstance(String host, Integer port, String username, String password, boolean ignoreCertificate) {
        this.serverConnection = new ServerConnection(host, port);
    }

    public ServerConnection getServerConnection() {
        return serverConnection;
    }

    public IoFilterManager getIoFilterManager() {
        return new IoFilterManager(serverConnection);
    }

    @Override
    public void close() {
    }
}
