package com.company.product.emulation.plugin.universal.job;

import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;

/**
 * State of an emulated data copy: a fixed number of reports at a fixed rate, each moving the progress
 * evenly from the start value towards 9000 (90%) and adding a random amount of copied data.
 */
public class DataCopyProgressContext {

	/**
	 * Progress (hundredths of a percent) reached by the last report.
	 */
	static final int END_PROGRESS = 9000;

	private final boolean allowStop;
	private final int reportRateMs;
	private final int reportCount;
	private final int startProgress;
	private final JobProgressListener jobProgressListener;
	private final JobStopListener jobStopListener;

	private int progress;
	private int reportsDone;
	private long totalBytesCopied;
	private long totalBytesCopiedUncompressed;

	public DataCopyProgressContext(final boolean allowStop, final int reportRateMs, final int reportCount,
			final int startProgress, final JobProgressListener jobProgressListener, final JobStopListener jobStopListener) {
		this.allowStop = allowStop;
		this.reportRateMs = reportRateMs;
		this.reportCount = reportCount;
		this.startProgress = startProgress;
		this.progress = startProgress;
		this.jobProgressListener = jobProgressListener;
		this.jobStopListener = jobStopListener;
	}

	/**
	 * One more report: progress moves by an equal share of the remaining span, and 50 to 150 MB are added
	 * to the copied data (1.5 times that uncompressed).
	 */
	public void increaseProgress() {
		reportsDone++;
		final int span = Math.max(0, END_PROGRESS - startProgress);
		progress = startProgress + (reportCount <= 0 ? span : span * Math.min(reportsDone, reportCount) / reportCount);
		final long added = 50_000_000L + (long) (100_000_000L * Math.random());
		totalBytesCopied += added;
		totalBytesCopiedUncompressed += (long) (added * 1.5);
	}

	public boolean isAllowStop() {
		return allowStop;
	}

	public int getReportRateMs() {
		return reportRateMs;
	}

	public int getReportCount() {
		return reportCount;
	}

	public int getProgress() {
		return progress;
	}

	public long getTotalBytesCopied() {
		return totalBytesCopied;
	}

	public long getTotalBytesCopiedUncompressed() {
		return totalBytesCopiedUncompressed;
	}

	public JobProgressListener getJobProgressListener() {
		return jobProgressListener;
	}

	public JobStopListener getJobStopListener() {
		return jobStopListener;
	}
}
