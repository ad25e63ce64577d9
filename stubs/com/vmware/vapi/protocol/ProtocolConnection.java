// Stand-in for the VMware vSphere Automation SDK (vAPI runtime / CIS bindings) used by the program; no
// registry serves it. Calls are answered by the in-memory vSphere stand-in (tags from its inventory file).
package com.vmware.vapi.protocol;

import com.vmware.vapi.core.ApiProvider;

/** An open connection to a vAPI endpoint. */
public class ProtocolConnection {

    private ApiProvider provider;

    public ProtocolConnection(ApiProvider provider) {
        this.provider = provider;
    }

    public ApiProvider getApiProvider() {
        if (provider == null) {
            throw new IllegalStateException("Connection closed");
        }
        return provider;
    }

    public void disconnect() {
        provider = null;
    }
}
