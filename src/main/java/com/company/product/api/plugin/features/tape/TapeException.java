/*
 * Failure of tape calls carrying an optional reason; the reason is not a constructor argument and
 * is attached through the chaining setter.
 */
package com.company.product.api.plugin.features.tape;

import com.company.product.api.plugin.misc.GenericException;

/**
 * Failure of a tape device call, with its reason when known.
 */
public class TapeException extends GenericException {

	private static final long serialVersionUID = 1L;

	private TapeConstants.REASON reason;

	public TapeException() {
		super();
	}

	public TapeException(final String message) {
		super(message);
	}

	public TapeException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public TapeConstants.REASON getReason() {
		return reason;
	}

	/**
	 * Returns this, so a throw can read throw new TapeException(message).setReason(reason); the
	 * reason stays null if never set.
	 */
	public TapeException setReason(final TapeConstants.REASON reason) {
		this.reason = reason;
		return this;
	}
}
