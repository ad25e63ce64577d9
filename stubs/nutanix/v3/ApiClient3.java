// Stand-in for the Nutanix Prism v3 REST client (no registry serves it): debug settings.
package nutanix.v3;

import com.company.product.services.util.logging.core.LoggerWrapper;

public class ApiClient3 {

	private static volatile boolean debugMode;
	private static volatile LoggerWrapper logger;

	public static void setDebugMode(boolean debug, LoggerWrapper loggerWrapper) {
		debugMode = debug;
		logger = loggerWrapper;
	}

	/** Whether API exchanges are logged. */
	public static boolean isDebugMode() {
		return debugMode && logger != null;
	}
}
