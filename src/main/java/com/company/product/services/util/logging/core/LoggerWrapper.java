package com.company.product.services.util.logging.core;

import com.company.product.services.core.annotations.N;
import com.company.product.services.util.logging.SimpleLogger;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;

/**
 * Hands a named logger to outside client libraries (WS-Man, vSphere, Nutanix, ... clients and the
 * direct-connect sockets): plain lines, and lines whose text is a key of a message bundle when a
 * bundle name is given. A missing bundle fails the constructor.
 */
public class LoggerWrapper implements SimpleLogger {

	private final Logger logger;
	private final String name;
	@N
	private final ResourceBundle bundle;

	public LoggerWrapper(Logger logger, String name, @N String bundleBaseName) {
		this.logger = logger;
		this.name = name;
		this.bundle = bundleBaseName == null ? null : ResourceBundle.getBundle(bundleBaseName);
	}

	public String getName() {
		return name;
	}

	public Logger getLogger() {
		return logger;
	}

	@Override
	public void log(String message) {
		logger.info(message);
	}

	public void debug(String message) {
		logger.debug(message);
	}

	public void info(String message) {
		logger.info(message);
	}

	public void warn(String message) {
		logger.warn(message);
	}

	public void error(String message) {
		logger.error(message);
	}

	public void error(String message, Throwable throwable) {
		logger.error(message, throwable);
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	/**
	 * Logs the text of a bundle key (the key itself when the bundle lacks it).
	 */
	public void l7info(String key, Object... arguments) {
		logger.info(getMessage(key, arguments));
	}

	public String getMessage(String key, Object... arguments) {
		String pattern = key;
		if (bundle != null) {
			try {
				pattern = bundle.getString(key);
			} catch (MissingResourceException e) {
				pattern = key;
			}
		}
		return arguments == null || arguments.length == 0 ? pattern : MessageFormat.format(pattern, arguments);
	}
}
