// Stand-in for the program maker's proxy library (com.nakivo.proxy), which no registry serves.
// Minimal own code: only what the server's direct connect code uses.
package com.nakivo.proxy.connection;

import com.company.product.services.util.logging.SimpleLogger;

/**
 * Connections opened through a proxy transporter. Only the debug logging switch is used by the server.
 */
public final class ProxyConnectionSocket {

    private static volatile SimpleLogger debugLogger;

    private ProxyConnectionSocket() {
    }

    /**
     * Where connection details are logged; null switches it off.
     */
    public static void setDebugMode(SimpleLogger logger) {
        debugLogger = logger;
    }

    static void debug(String message) {
        SimpleLogger logger = debugLogger;
        if (logger != null) {
            logger.log(message);
        }
    }
}
