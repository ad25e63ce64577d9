package com.company.product.services.tape.cartridge.core;

import com.company.product.services.tape.core.TapeServiceException;

/**
 * Failure of a tape cartridge service call; wraps its cause. A kind of tape service failure.
 */
public class TapeCartridgeServiceException extends TapeServiceException {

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
