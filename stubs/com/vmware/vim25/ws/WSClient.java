// Stand-in for the SOAP client of the VMware vSphere SDK fork (com.vmware.vim25.ws) used by the program;
// no registry serves it. The in-memory vSphere stand-in sends no SOAP; this keeps the debug settings.
package com.vmware.vim25.ws;

import com.company.product.services.util.logging.core.LoggerWrapper;

/**
 * SOAP traffic logging switches, applied to every session.
 */
public final class WSClient {

    private static volatile boolean debugMode;
    private static volatile boolean logPasswords;
    private static volatile boolean logIncoming;
    private static volatile boolean logOutgoing;
    private static volatile LoggerWrapper logger;

    private final String cookie;

    /**
     * A session's client, holding its session cookie ("vmware_soap_session=...").
     */
    public WSClient(String cookie) {
        this.cookie = cookie;
    }

    public String getCookie() {
        return cookie;
    }

    public static void setDebugMode(boolean debugMode, boolean logPasswords, boolean logIncoming, boolean logOutgoing,
                                    LoggerWrapper logger) {
        WSClient.debugMode = debugMode;
        WSClient.logPasswords = logPasswords;
        WSClient.logIncoming = logIncoming;
        WSClient.logOutgoing = logOutgoing;
        WSClient.logger = logger;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    /** Logs one call when debug mode is on; passwords are masked unless asked for. */
    public static void log(String direction, String message) {
        LoggerWrapper target = logger;
        if (!debugMode || target == null) {
            return;
        }
        if (("in".equals(direction) && !logIncoming) || ("out".equals(direction) && !logOutgoing)) {
            return;
        }
        target.debug(logPasswords ? message : message.replaceAll("(?i)(password[=:\"]+)[^,\"\\s]*", "$1***"));
    }
}
