package com.company.product.api.plugin.misc.lock;


/**
 * Thrown when a lock requested through the plugin lock service cannot be taken.
 */
public class LockException extends Exception {

	private static final long serialVersionUID = 1L;

	public LockException(final String message) {
		super(message);
	}

	public LockException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public LockException(final Throwable cause) {
		super(cause);
	}
}
