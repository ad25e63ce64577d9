// Stand-in for the VMware vSphere Automation SDK (vAPI runtime / CIS bindings) used by the program; no
// registry serves it. Calls are answered by the in-memory vSphere stand-in (tags from its inventory file).
package com.vmware.cis;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.security.SessionSecurityContext;
import com.vmware.vapi.std.errors.Unauthenticated;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The vAPI session service: creates and deletes sessions. */
public interface Session extends Service {

    char[] create();

    void delete();

    /** The stub answering for the in-memory vCenter. */
    final class Stub implements Session {
        static final Set<String> SESSIONS = ConcurrentHashMap.newKeySet();
        private final String host;
        private final StubConfiguration config;

        public Stub(String host, StubConfiguration config) {
            this.host = host;
            this.config = config;
        }

        @Override
        public char[] create() {
            if (config.getSecurityContext() == null || config.getSecurityContext().getUser() == null
                    || config.getSecurityContext().getUser().isEmpty()) {
                throw new Unauthenticated();
            }
            String id = host + ":" + UUID.randomUUID();
            SESSIONS.add(id);
            return id.toCharArray();
        }

        @Override
        public void delete() {
            if (config.getSecurityContext() instanceof SessionSecurityContext session) {
                SESSIONS.remove(new String(session.getSessionId()));
            }
        }

        /** True when the call carries a live session. */
        public static boolean isValid(StubConfiguration config) {
            return config.getSecurityContext() instanceof SessionSecurityContext session
                    && SESSIONS.contains(new String(session.getSessionId()));
        }
    }
}
