/*
 * Mutable, chainable holder of the import's phase, the uploaded file's name, whether it is
 * encrypted and why it failed; the import operation keeps one under its lock.
 */
package com.company.product.services.util.maintenance.core.model;

import com.company.product.services.core.annotations.N;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Where the configuration import is: idle, a bundle attached, running, done or failed.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class ImportState {

	public enum STATE {
		IDLE,
		ATTACHED,
		RUNNING,
		SUCCEEDED,
		FAILED
	}

	private STATE state = STATE.IDLE;
	@N
	private String originalName;
	private boolean encrypted;
	@N
	private String failureReason;

	/**
	 * A detached snapshot that callers can read while the import changes the original.
	 */
	public ImportState copy() {
		return new ImportState().setState(state).setOriginalName(originalName).setEncrypted(encrypted).setFailureReason(failureReason);
	}
}
