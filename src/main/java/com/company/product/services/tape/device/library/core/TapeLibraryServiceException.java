package com.company.product.services.tape.device.library.core;

/**
 * Failure of a tape library service call; wraps its cause.
 */
public class TapeLibraryServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	private boolean silent = false;

	public TapeLibraryServiceException() {
		super();
	}

	public TapeLibraryServiceException(String message) {
		super(message);
	}

	public TapeLibraryServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public TapeLibraryServiceException(Throwable cause) {
		super(cause);
	}

	/**
	 * A failure that is logged but raises no alarm or alert (e.g. a system-started attach that
	 * found the library busy).
	 */
	public TapeLibraryServiceException(String message, boolean silent) {
		super(message);
		this.silent = silent;
	}

	public boolean isSilent() {
		return silent;
	}
}
