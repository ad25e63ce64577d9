// Stand-in for the VMware vSphere Automation SDK (vAPI runtime / CIS bindings) used by the program; no
// registry serves it. Calls are answered by the in-memory vSphere stand-in (tags from its inventory file).
package com.vmware.vapi.cis.authn;

import com.vmware.vapi.core.ExecutionContext;

/** Builds security contexts for vAPI calls. */
public final class SecurityContextFactory {

    private SecurityContextFactory() {
    }

    public static ExecutionContext.SecurityContext createUserPassSecurityContext(String user, char[] password) {
        return new UserPassSecurityContext(user, password);
    }

    /** Calls made with a user name and password (used to create a session). */
    public static final class UserPassSecurityContext implements ExecutionContext.SecurityContext {
        private final String user;
        private final char[] password;

        UserPassSecurityContext(String user, char[] password) {
            this.user = user;
            this.password = password;
        }

        @Override
        public String getUser() {
            return user;
        }

        public char[] getPassword() {
            return password;
        }
    }
}
