package com.company.product.services.tape.device.library.core.exception;

/**
 * No free slot of the library can be taken for the cartridge.
 */
public class TapeLibrarySlotsBusyException extends Exception {

	private static final long serialVersionUID = 1L;

	public TapeLibrarySlotsBusyException() {
		super();
	}

	public TapeLibrarySlotsBusyException(String message) {
		super(message);
	}

	public TapeLibrarySlotsBusyException(String message, Throwable cause) {
		super(message, cause);
	}

	public TapeLibrarySlotsBusyException(Throwable cause) {
		super(cause);
	}
}
