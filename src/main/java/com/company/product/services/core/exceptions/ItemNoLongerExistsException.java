package com.company.product.services.core.exceptions;

/**
 * An item the work refers to was removed meanwhile.
 */
public class ItemNoLongerExistsException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ItemNoLongerExistsException(String message) {
		super(message);
	}

	public ItemNoLongerExistsException(String message, Throwable cause) {
		super(message, cause);
	}
}
