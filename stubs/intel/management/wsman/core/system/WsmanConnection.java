// Stand-in for the Intel WS-Management Hyper-V client library: connection settings.
package intel.management.wsman.core.system;

import com.company.product.services.util.logging.core.LoggerWrapper;

public final class WsmanConnection {

	private static volatile boolean debugMode;
	private static volatile LoggerWrapper logger;
	private static volatile boolean useAssociatorQueries;

	private WsmanConnection() {
	}

	public static void setDebugMode(boolean debug, LoggerWrapper loggerWrapper) {
		debugMode = debug;
		logger = loggerWrapper;
	}

	public static void setUseAssociatorQueries(boolean use) {
		useAssociatorQueries = use;
	}

	/** Logs a WS-Man exchange when debug mode is on. */
	public static void debug(String message) {
		LoggerWrapper l = logger;
		if (debugMode && l != null) {
			l.debug((useAssociatorQueries ? "[wsman/assoc] " : "[wsman] ") + message);
		}
	}
}
