// Stand-in for the program maker's controller library (com.nakivo.nbr.controller), which no registry serves.
// Minimal own code: only the members the job run engine calls.
package com.nakivo.nbr.controller;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Log of the controller library's components, written to the server log under the component's name.
 */
public final class PluginInfoService {

    public enum Component {
        REALTIME_REPLICATION,
        VMWARE,
        TRANSPORTER
    }

    private static final PluginInfoService INSTANCE = new PluginInfoService();

    private PluginInfoService() {
    }

    public static PluginInfoService getService() {
        return INSTANCE;
    }

    private static Logger logger(Component component) {
        return LogManager.getLogger("controller." + component.name().toLowerCase());
    }

    public void debug(Component component, String message) {
        logger(component).debug(message);
    }

    public void info(Component component, String message) {
        logger(component).info(message);
    }

    public void warn(Component component, String message) {
        logger(component).warn(message);
    }
}
