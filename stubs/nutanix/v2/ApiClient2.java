// Stand-in for the Nutanix Prism v2 REST client (no registry serves it). There is no cluster
// behind it: each cluster address gets the in-memory inventory of NutanixInventory (read from its file) that
// the API classes answer from; only the accounts of that file are let in.
package nutanix.v2;

import com.company.product.services.util.logging.core.LoggerWrapper;

public class ApiClient2 {

	private static volatile boolean debugMode;
	private static volatile LoggerWrapper logger;

	private final String host;
	private final Integer port;
	private final String username;

	public static void setDebugMode(boolean debug, LoggerWrapper loggerWrapper) {
		debugMode = debug;
		logger = loggerWrapper;
	}

	public ApiClient2(String host, Integer port, String username, String password) {
		if (host == null || host.isBlank()) {
			throw new IllegalArgumentException("No Prism address given");
		}
		if (username == null || password == null || !NutanixInventory.accepts(username, password)) {
			throw new IllegalArgumentException("Authentication failed: wrong user name or password");
		}
		this.host = host;
		this.port = port;
		this.username = username;
		debug("connected to " + host + ":" + port + " as " + username);
	}

	public String getHost() {
		return host;
	}

	/** Logs an API exchange when debug mode is on. */
	public void debug(String message) {
		LoggerWrapper l = logger;
		if (debugMode && l != null) {
			l.debug("[Prism v2 " + host + "] " + message);
		}
	}
}
