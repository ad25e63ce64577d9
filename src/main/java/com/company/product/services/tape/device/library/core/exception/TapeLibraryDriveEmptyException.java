package com.company.product.services.tape.device.library.core.exception;

/**
 * The drive of the library holds no cartridge where one was expected.
 */
public class TapeLibraryDriveEmptyException extends Exception {

	private static final long serialVersionUID = 1L;

	public TapeLibraryDriveEmptyException() {
		super();
	}

	public TapeLibraryDriveEmptyException(String message) {
		super(message);
	}

	public TapeLibraryDriveEmptyException(String message, Throwable cause) {
		super(message, cause);
	}

	public TapeLibraryDriveEmptyException(Throwable cause) {
		super(cause);
	}
}
