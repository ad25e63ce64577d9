/*
 * Checked exception for failed maintenance work, so callers must catch or declare it; it carries a
 * message, a cause, or both.
 */
package com.company.product.services.util.maintenance.core;

/**
 * A maintenance task (export, import, database backup, checks) failed.
 */
public class MaintenanceServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public MaintenanceServiceException(String message) {
		super(message);
	}

	/**
	 * Throwable builds the message from the cause's toString, or leaves it null when the cause is
	 * null.
	 */
	public MaintenanceServiceException(Throwable cause) {
		super(cause);
	}

	public MaintenanceServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
