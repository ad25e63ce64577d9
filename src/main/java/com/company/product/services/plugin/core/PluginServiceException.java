package com.company.product.services.plugin.core;

/**
 * A plugin could not be created or set up.
 */
public class PluginServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public PluginServiceException(final String message) {
		super(message);
	}

	public PluginServiceException(final Throwable cause) {
		super(cause);
	}

	public PluginServiceException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
