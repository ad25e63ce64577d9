package com.company.product.services.util.logging;

/**
 * Somewhere to write one line of log text.
 */
@FunctionalInterface
public interface SimpleLogger {

	void log(String message);
}
