// Stand-in for the VMware vSphere Automation SDK (vAPI runtime / CIS bindings) used by the program; no
// registry serves it. Calls are answered by the in-memory vSphere stand-in (tags from its inventory file).
package com.vmware.vapi.std.errors;

/** The service cannot be reached. */
public class ServiceUnavailable extends RuntimeException {

    public ServiceUnavailable() {
        super("The service cannot be reached.");
    }

    public ServiceUnavailable(String message) {
        super(message);
    }
}
