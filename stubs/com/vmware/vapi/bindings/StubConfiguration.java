// Stand-in for the VMware vSphere Automation SDK (vAPI runtime / CIS bindings) used by the program; no
// registry serves it. Calls are answered by the in-memory vSphere stand-in (tags from its inventory file).
package com.vmware.vapi.bindings;

import com.vmware.vapi.core.ExecutionContext;

/** The security context service stubs call with. */
public class StubConfiguration {

    private ExecutionContext.SecurityContext securityContext;

    public StubConfiguration() {
    }

    public StubConfiguration(ExecutionContext.SecurityContext securityContext) {
        this.securityContext = securityContext;
    }

    public ExecutionContext.SecurityContext getSecurityContext() {
        return securityContext;
    }

    public void setSecurityContext(ExecutionContext.SecurityContext securityContext) {
        this.securityContext = securityContext;
    }
}
