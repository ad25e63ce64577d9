// Stand-in for the VMware vSphere Automation SDK (vAPI runtime / CIS bindings) used by the program; no
// registry serves it. Calls are answered by the in-memory vSphere stand-in (tags from its inventory file).
package com.vmware.vapi.std.errors;

/** The object does not exist. */
public class NotFound extends RuntimeException {

    public NotFound() {
        super("The object does not exist.");
    }

    public NotFound(String message) {
        super(message);
    }
}
