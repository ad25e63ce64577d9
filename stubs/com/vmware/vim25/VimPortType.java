// Stand-in for the VMware vSphere SDK fork's SOAP port (no registry serves it). The in-memory vSphere
// stand-in has no SOAP; the port only carries the session's client.
package com.vmware.vim25;

import com.vmware.vim25.ws.WSClient;

/**
 * The SOAP port of a session.
 */
public class VimPortType {

    private final WSClient wsc;

    public VimPortType(WSClient wsc) {
        this.wsc = wsc;
    }

    public WSClient getWsc() {
        return wsc;
    }
}
