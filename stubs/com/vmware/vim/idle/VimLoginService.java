// Stand-in for the program maker's vSphere session helper in the com.vmware namespace (in no public SDK).
// It tracks the sessions of the in-memory vSphere stand-in and logs out idle ones.
package com.vmware.vim.idle;

import com.company.product.services.util.logging.core.LoggerWrapper;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the open vSphere sessions with their login time, so long-lived ones can be logged out.
 */
public final class VimLoginService {

    private static final Map<Object, Long> SESSIONS = new ConcurrentHashMap<>();
    private static volatile LoggerWrapper logger;

    private VimLoginService() {
    }

    public static void setLogger(LoggerWrapper logger) {
        VimLoginService.logger = logger;
    }

    /** Records a new session. */
    public static void loggedIn(Object session) {
        SESSIONS.put(session, System.currentTimeMillis());
    }

    /** Forgets a session that was closed. */
    public static void loggedOut(Object session) {
        SESSIONS.remove(session);
    }

    public static boolean isLoggedIn(Object session) {
        return SESSIONS.containsKey(session);
    }

    /**
     * Logs out every session opened more than the given number of milliseconds ago.
     *
     * @return how many sessions were logged out
     */
    public static int logoutOlderThan(int millis) {
        long cutoff = System.currentTimeMillis() - millis;
        int count = 0;
        for (Iterator<Map.Entry<Object, Long>> it = SESSIONS.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Object, Long> session = it.next();
            if (session.getValue() < cutoff) {
                it.remove();
                count++;
            }
        }
        LoggerWrapper target = logger;
        if (count > 0 && target != null) {
            target.info("Logged out " + count + " idle vSphere session(s)");
        }
        return count;
    }
}
