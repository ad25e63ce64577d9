// Stand-in for the VMware vSphere Automation SDK (vAPI runtime / CIS bindings) used by the program; no
// registry serves it. Calls are answered by the in-memory vSphere stand-in (tags from its inventory file).
package com.vmware.vapi.core;

/**
 * The endpoint vAPI calls go to: the vCenter host (from the /api URL) of the in-memory stand-in.
 */
public class ApiProvider {

    private final String host;

    public ApiProvider(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }
}
