package com.company.product.api.plugin.factory.services;

import org.slf4j.Logger;

/**
 * Logging of a plugin, given to it by the product.
 */
public interface LogService {

	/**
	 * Logger for the plugin's regular messages.
	 */
	Logger getDefaultLogger();

	/**
	 * Logger for bulky diagnostic output (protocol dumps).
	 */
	Logger getDumpLogger();
}
