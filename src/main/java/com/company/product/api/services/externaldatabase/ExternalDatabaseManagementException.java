package com.company.product.api.services.externaldatabase;

/**
 * An external database API call failed.
 */
public class ExternalDatabaseManagementException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExternalDatabaseManagementException(Throwable cause) {
		super(cause);
	}
}
