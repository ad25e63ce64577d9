package com.company.product.services.event.core.model;

/**
 * Base of the events about a tape job's work on a cartridge: what was done to the tape (ACTION)
 * and how it ended (TYPE).
 */
public abstract class AbstractTapeJobEvent extends AbstractJobEvent {

	/**
	 * What the job did with the tape.
	 */
	public enum ACTION {
		READ,
		WRITE
	}

	/**
	 * The stage or outcome of the tape work.
	 */
	public enum TYPE {
		STARTED,
		OK,
		FAILED,
		STOPPED
	}
}
