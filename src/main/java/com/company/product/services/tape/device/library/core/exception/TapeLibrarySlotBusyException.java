/*
 * Checked exception for a slot that is taken. It has four constructors: none, a message, a message
 * with a cause, or a cause alone.
 */
package com.company.product.services.tape.device.library.core.exception;

/**
 * The slot of the library is used by another operation.
 */
public class TapeLibrarySlotBusyException extends Exception {

	private static final long serialVersionUID = 1L;

	public TapeLibrarySlotBusyException() {
		super();
	}

	public TapeLibrarySlotBusyException(String message) {
		super(message);
	}

	public TapeLibrarySlotBusyException(String message, Throwable cause) {
		super(message, cause);
	}

	public TapeLibrarySlotBusyException(Throwable cause) {
		super(cause);
	}
}
