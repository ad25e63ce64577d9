/*
 * Checked exception that each ConfigurationInfoManagement method declares, carrying either a
 * message or a wrapped cause.
 */
package com.company.product.api.services.configuration;

/**
 * A configuration info API call failed.
 */
public class ConfigurationInfoManagementException extends Exception {

	/**
	 * Fixed serial version for serialized instances.
	 */
	private static final long serialVersionUID = 1L;

	public ConfigurationInfoManagementException(String message) {
		super(message);
	}

	public ConfigurationInfoManagementException(Throwable cause) {
		super(cause);
	}
}
