// Stand-in for the VMware vSphere SDK (vim25 managed object layer, vijava-style fork) used by the program;
// no registry serves it. A plain in-memory stand-in of a vSphere host: objects live in VsphereInventory.
package com.vmware.vim25.mo;

/**
 * A session with a vSphere host; here only the host it points at.
 */
public class ServerConnection {

    private final String host;
    private final Integer port;

    public ServerConnection(String host, Integer port) {
        this.host = host;
        this.port = port;
    }

    public String getIp() {
        return host;
    }

    public Integer getPort() {
        return port;
    }
}
