package com.company.product.services.util.operation.exception;

/**
 * An operation is already running on the same item.
 */
public class DuplicateOperationException extends Exception {

	private static final long serialVersionUID = 1L;

	public DuplicateOperationException(String message) {
		super(message);
	}
}
