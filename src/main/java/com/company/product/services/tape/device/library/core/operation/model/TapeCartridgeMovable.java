package com.company.product.services.tape.device.library.core.operation.model;

/**
 * One attempt to move a cartridge inside a library (the plugin call), retried by the move
 * operation until it succeeds, is stopped or runs out of retries.
 */
@FunctionalInterface
public interface TapeCartridgeMovable {

	void move() throws Throwable;
}
