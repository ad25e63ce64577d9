package com.company.product.services.util.maintenance.core.model;

import com.company.product.services.core.annotations.N;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Where the configuration export is: idle, running (with progress), done (with the bundle) or
 * failed.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class ExportState {

	public enum STATE {
		IDLE,
		RUNNING,
		SUCCEEDED,
		FAILED
	}

	private STATE state = STATE.IDLE;
	private int progress;
	@N
	private String fileName;
	private long size;
	@N
	private String failureReason;

	public ExportState copy() {
		return new ExportState().setState(state).setProgress(progress).setFileName(fileName).setSize(size).setFailureReason(failureReason);
	}
}
