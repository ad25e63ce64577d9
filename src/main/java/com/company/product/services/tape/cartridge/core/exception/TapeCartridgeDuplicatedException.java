/*
 * Checked exception that reports which identity clashed and the two containers holding it, so the
 * caller can tell where the duplicate sits.
 */
package com.company.product.services.tape.cartridge.core.exception;

import com.company.product.services.tape.core.model.TapeCartridgeContainer;

/**
 * The same cartridge identity (uuid or barcode) was found in two places.
 */
public class TapeCartridgeDuplicatedException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Which identity is duplicated.
	 */
	public enum TYPE {
		UUID,
		BARCODE
	}

	private final TYPE type;

	/**
	 * Both containers are transient, so a serialized and restored exception keeps its message and
	 * type but returns null from the container getters.
	 */
	private final transient TapeCartridgeContainer firstContainer;

	private final transient TapeCartridgeContainer secondContainer;

	public TapeCartridgeDuplicatedException(String message, TYPE type, TapeCartridgeContainer firstContainer,
			TapeCartridgeContainer secondContainer) {
		super(message);
		this.type = type;
		this.firstContainer = firstContainer;
		this.secondContainer = secondContainer;
	}

	public TYPE getType() {
		return type;
	}

	public TapeCartridgeContainer getFirstContainer() {
		return firstContainer;
	}

	public TapeCartridgeContainer getSecondContainer() {
		return secondContainer;
	}
}
