// Stand-in for the VMware vSphere Automation SDK (vAPI runtime / CIS bindings) used by the program; no
// registry serves it. Calls are answered by the in-memory vSphere stand-in (tags from its inventory file).
package com.vmware.vapi.security;

import com.vmware.vapi.core.ExecutionContext;

/** Calls made within an authenticated session. */
public class SessionSecurityContext implements ExecutionContext.SecurityContext {

    private final char[] sessionId;

    public SessionSecurityContext(char[] sessionId) {
        this.sessionId = sessionId;
    }

    public char[] getSessionId() {
        return sessionId;
    }

    @Override
    public String getUser() {
        return null;
    }
}
