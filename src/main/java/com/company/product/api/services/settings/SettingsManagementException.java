/*
 * Checked exception shared by the settings and expert settings interfaces; its constructors pass
 * the message and cause to Exception unchanged.
 */
package com.company.product.api.services.settings;

/**
 * A settings API call failed.
 */
public class SettingsManagementException extends Exception {

	/**
	 * Explicit serial version for this Serializable exception.
	 */
	private static final long serialVersionUID = 1L;

	public SettingsManagementException() {
		super();
	}

	public SettingsManagementException(String message) {
		super(message);
	}

	public SettingsManagementException(Throwable cause) {
		super(cause);
	}

	public SettingsManagementException(String message, Throwable cause) {
		super(message, cause);
	}
}
