package com.company.product.services.tape.device.library.core.exception;

/**
 * The changer of the library could not be locked: another operation is moving a cartridge.
 */
public class TapeLibraryChangerBusyException extends Exception {

	private static final long serialVersionUID = 1L;

	public TapeLibraryChangerBusyException() {
		super();
	}

	public TapeLibraryChangerBusyException(String message) {
		super(message);
	}

	public TapeLibraryChangerBusyException(String message, Throwable cause) {
		super(message, cause);
	}

	public TapeLibraryChangerBusyException(Throwable cause) {
		super(cause);
	}
}
