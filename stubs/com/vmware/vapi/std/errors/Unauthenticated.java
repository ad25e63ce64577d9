// Stand-in for the VMware vSphere Automation SDK (vAPI runtime / CIS bindings) used by the program; no
// registry serves it. Calls are answered by the in-memory vSphere stand-in (tags from its inventory file).
package com.vmware.vapi.std.errors;

/** The call has no valid session. */
public class Unauthenticated extends RuntimeException {

    public Unauthenticated() {
        super("The call has no valid session.");
    }

    public Unauthenticated(String message) {
        super(message);
    }
}
