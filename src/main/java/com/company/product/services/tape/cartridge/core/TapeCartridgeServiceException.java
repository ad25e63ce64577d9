package com.company.product.services.tape.cartridge.core;

/**
 * Failure of a tape cartridge service call; wraps its cause.
 */
public class TapeCartridgeServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public TapeCartridgeServiceException() {
		super();
	}

	public TapeCartridgeServiceException(String message) {
		super(message);
	}

	public TapeCartridgeServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public TapeCartridgeServiceException(Throwable cause) {
		super(cause);
	}
}
