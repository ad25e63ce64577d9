package com.company.product.services.core.dao;

/**
 * A lookup that expects at most one item found several.
 */
public class NonUniqueItemException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NonUniqueItemException(String message) {
		super(message);
	}

	public NonUniqueItemException(String message, Throwable cause) {
		super(message, cause);
	}
}
