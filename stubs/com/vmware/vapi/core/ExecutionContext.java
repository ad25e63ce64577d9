// Stand-in for the VMware vSphere Automation SDK (vAPI runtime / CIS bindings) used by the program; no
// registry serves it. Calls are answered by the in-memory vSphere stand-in (tags from its inventory file).
package com.vmware.vapi.core;

/** The context of a vAPI call; here only its security part. */
public final class ExecutionContext {

    /** Who makes the call: a user name/password or a session id. */
    public interface SecurityContext {
        /** The user name, or null for a session context. */
        String getUser();
    }

    private ExecutionContext() {
    }
}
