/*
 * Base class for the final report of an emulated job. The state, byte counts and reason are fixed
 * at construction. The incomplete-savepoint flag is the one value a subclass may change later,
 * through markIncompleteSavepoint.
 */
package com.company.product.emulation.common.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/**
 * Final report of an emulated job: its end state, the bytes it copied and, when it did not succeed, why.
 */
public abstract class AbstractFinishedJobStateInfo implements FinishedJobStateInfo, DataTransferInfo {

	private final Job.JobState state;
	private final Long totalCopied;
	private final Long totalCopiedUncompressed;
	private final String reason;
	/**
	 * Not final: it stays false until a subclass calls markIncompleteSavepoint, and it may be set
	 * back to false.
	 */
	private boolean incompleteSavepoint;

	protected AbstractFinishedJobStateInfo(final Job.JobState state, final Long totalCopied,
			final Long totalCopiedUncompressed, final String reason) {
		this.state = state;
		this.totalCopied = totalCopied;
		this.totalCopiedUncompressed = totalCopiedUncompressed;
		this.reason = reason;
	}

	@Override
	public Job.JobState getState() {
		return state;
	}

	@Override
	public String getReason() {
		return reason;
	}

	@Override
	public Long getTotalCopied() {
		return totalCopied;
	}

	@Override
	public Long getTotalCopiedUncompressed() {
		return totalCopiedUncompressed;
	}

	@Override
	public boolean isIncompleteSavepoint() {
		return incompleteSavepoint;
	}

	protected void markIncompleteSavepoint(final boolean incompleteSavepoint) {
		this.incompleteSavepoint = incompleteSavepoint;
	}

	@Override
	public String toString() {
		// Uses the runtime class's simple name, so each subclass prints as itself. The backup
		// subclass appends its own braces after this closing brace.
		return getClass().getSimpleName() + "{state=" + state + ", totalCopied=" + totalCopied
				+ ", totalCopiedUncompressed=" + totalCopiedUncompressed + ", reason=" + reason
				+ ", incompleteSavepoint=" + incompleteSavepoint + '}';
	}
}
