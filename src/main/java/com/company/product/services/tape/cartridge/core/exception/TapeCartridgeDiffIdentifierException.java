package com.company.product.services.tape.cartridge.core.exception;

/**
 * The identity read from a cartridge differs from the one recorded for it.
 */
public class TapeCartridgeDiffIdentifierException extends Exception {

	private static final long serialVersionUID = 1L;

	public TapeCartridgeDiffIdentifierException() {
		super();
	}

	public TapeCartridgeDiffIdentifierException(String message) {
		super(message);
	}

	public TapeCartridgeDiffIdentifierException(String message, Throwable cause) {
		super(message, cause);
	}

	public TapeCartridgeDiffIdentifierException(Throwable cause) {
		super(cause);
	}
}
