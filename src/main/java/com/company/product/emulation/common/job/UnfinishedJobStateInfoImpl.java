/*
 * Unchanging progress report for an emulated job that is still running. It returns the state,
 * progress, message and copied byte counts exactly as they were given to the constructor.
 */
package com.company.product.emulation.common.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.UnfinishedJobStateInfo;

/**
 * Progress report of an emulated job that still runs: bytes copied so far and progress in hundredths of a
 * percent.
 */
public class UnfinishedJobStateInfoImpl implements UnfinishedJobStateInfo, DataTransferInfo {

	private final Long totalCopied;
	private final Long totalCopiedUncompressed;
	/**
	 * Stored as an Integer for the interface but filled from an int, so getProgress never returns
	 * null.
	 */
	private final Integer progress;
	private final Job.JobState state;
	private final String message;

	/**
	 * No value is checked or clamped; the state, message and byte counts are stored as passed,
	 * nulls included.
	 */
	public UnfinishedJobStateInfoImpl(final Long totalCopied, final Long totalCopiedUncompressed, final int progress,
			final Job.JobState state, final String message) {
		this.totalCopied = totalCopied;
		this.totalCopiedUncompressed = totalCopiedUncompressed;
		this.progress = progress;
		this.state = state;
		this.message = message;
	}

	@Override
	public Job.JobState getState() {
		return state;
	}

	@Override
	public Integer getProgress() {
		return progress;
	}

	@Override
	public String getMessage() {
		return message;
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
		// A running job's report never flags an incomplete savepoint, whatever state it carries.
		return false;
	}

	@Override
	public String toString() {
		return "UnfinishedJobStateInfoImpl{state=" + state + ", progress=" + progress + ", totalCopied=" + totalCopied
				+ ", totalCopiedUncompressed=" + totalCopiedUncompressed + ", message=" + message + '}';
	}
}
