/*
 * Takes job progress reports from a plugin and forwards them to a JobObjectRunListener, running as
 * the account captured at construction and logging under the log prefix of the alerter that built
 * it. report() adds copied byte counts across restarts and picks a progress value. applyState then
 * pushes progress, data-copy stats and a log line, in that order. Fields kept from earlier reports
 * (last state, copy totals, last progress, whether the finished data copy was sent) shape each
 * later call, so every report depends on the ones before it. reportTransportModes and
 * reportLogicalSteps forward other plugin events under the same account and prefix.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.job.model.progress.UnfinishedJobStateInfo;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class JobProgressListenerImpl implements JobProgressListener
{
	private Alerter alerter;
	private RunAsService runAsService;

	private String sourceName;
	private String targetName;
	private AccountInfo accountInfo;
	private JobObjectRunListener jobObjectRunListener;

	/**
	 * Set after every report, including one whose handling threw, so getLastReport still returns a
	 * final result; it is null before the first report.
	 */
	private JobStateInfo lastReport;
	/**
	 * Updated only after a report is handled without error; reportDataCopyStats reads it as the
	 * state of the previous report.
	 */
	private Job.JobState lastJobState;
	
	/**
	 * Null until the first DataTransferInfo arrives; it holds the raw total of the latest transfer
	 * report, used to spot a counter that went back down.
	 */
	private Long lastTotalCopied;
	private Long lastTotalCopiedUncompressed;
	/**
	 * Running sum of the raw totals seen just before each drop, added to every later raw total so
	 * the reported figure keeps growing across restarts.
	 */
	private Long lastTotalCopiedBeforeRetrying = 0L;
	private Long lastTotalCopiedUncompressedBeforeRetrying = 0L;
	
	/**
	 * Read once in the constructor, set on the alerter around each callback and reset when the
	 * callback ends.
	 */
	private final String parentThreadLogPrefix;
	
	/**
	 * Set once a finished data-copy report has been sent, so later finished reports are skipped
	 * and at most one is sent.
	 */
	private boolean dataCopyFinishedReported;
	/**
	 * Last progress reported, make sure we don't report 100% when a child job is stopped or failed
	 */
	private int lastProgress;

	public JobProgressListenerImpl(Alerter alerter, RunAsService runAsService,
			String sourceName, String targetName, AccountInfo accountInfo, JobObjectRunListener jobObjectRunListener)
	{
		this.alerter = alerter;
		this.parentThreadLogPrefix = alerter.getLogPrefix();
		this.runAsService = runAsService;
		this.sourceName = sourceName;
		this.targetName = targetName;
		this.accountInfo = accountInfo;
		this.jobObjectRunListener = jobObjectRunListener;
	}
	
	@Override
	public boolean report(final JobStateInfo raw)
	{
		// A one-element array lets the lambda hand back a result; it stays null if the lambda
		// never sets it, and null reads as false at the end.
		final Boolean[] result = new Boolean[1]; 
		final boolean hasLogPrefix = parentThreadLogPrefix != null;
		this.runAsService.runAsNoException(() -> {
			try
			{
				if (hasLogPrefix)
				{
					alerter.setLogPrefix(parentThreadLogPrefix);
				}
				
				long calculatedTotalCopied = 0L;
				long calculatedTotalCopiedUncompressed = 0L;
				boolean incompleteSavepoint = false;
				if (raw instanceof DataTransferInfo)
				{
					DataTransferInfo rawDataCopy = (DataTransferInfo)raw;
					Long totalCopied = rawDataCopy.getTotalCopied();
					Long totalCopiedUncompressed = rawDataCopy.getTotalCopiedUncompressed();
					// Example: raw totals 100, 250, then 40 mean a restart, so 250 goes into the
					// before-retrying sum and the reported total is 40 + 250 = 290. A null raw
					// total throws while unboxing and ends in the catch below.
					if (lastTotalCopied != null && lastTotalCopied > totalCopied)
					{
				        // Current total copied is less than previous copied, we must add it to "before retrying" one.
				        // In case there is some errors, VM (agent) will restart BDP and job restarts (same with target).
				        // We need to take into account this kind of situation in the API to not report bad results (negative in DMC)  
						lastTotalCopiedBeforeRetrying += lastTotalCopied;
						// The uncompressed sum is moved on the same drop test, which compares only
						// the compressed totals.
						lastTotalCopiedUncompressedBeforeRetrying += lastTotalCopiedUncompressed;
					}
					calculatedTotalCopied = totalCopied + lastTotalCopiedBeforeRetrying;
					calculatedTotalCopiedUncompressed = totalCopiedUncompressed + lastTotalCopiedUncompressedBeforeRetrying;
					lastTotalCopied = totalCopied;
					lastTotalCopiedUncompressed = totalCopiedUncompressed;
					incompleteSavepoint = rawDataCopy.isIncompleteSavepoint();
				}
	
				Job.JobState jobState = raw.getState();
				// Progress is in hundredths of a percent, since the log divides it by 100; a
				// report without progress counts as 10000, that is 100%.
				int progress = raw instanceof UnfinishedJobStateInfo ? ((UnfinishedJobStateInfo)raw).getProgress().intValue() : 10000;
				if (raw instanceof UnfinishedJobStateInfo)
				{
					lastProgress = ((UnfinishedJobStateInfo) raw).getProgress().intValue();
				}
				final boolean finalState = raw instanceof FinishedJobStateInfo;
				// A STOPPED or FAILED final report reuses the last unfinished progress: 4200
				// followed by FAILED reports 4200, not 10000. If no unfinished report came first,
				// the value is 0.
				if (finalState && (jobState == Job.JobState.STOPPED || jobState == Job.JobState.FAILED))
				{
					progress = this.lastProgress;
				}
				applyState(jobState, Integer.valueOf(progress), calculatedTotalCopied, calculatedTotalCopiedUncompressed, lastTotalCopiedBeforeRetrying, lastTotalCopiedUncompressedBeforeRetrying, finalState, incompleteSavepoint);
			}
			catch(Exception e)
			{
				// On error the result is false and lastJobState is left as it was; the return
				// skips the success steps, while the finally block still resets the prefix.
				alerter.error(e);
				result[0] = false;
				// The report is still kept for getLastReport: a final one carries the plugin's result.
				this.lastReport = raw;
				return;
			}
			finally
			{
				if (hasLogPrefix)
				{
					alerter.resetLogPrefix();
				}
			}
			
			// Set only after applyState, so the data-copy check compares the new state with the
			// one before it.
			this.lastJobState = raw.getState();
			this.lastReport = raw;
			result[0] = true;
		}, accountInfo);
		return Boolean.TRUE.equals(result[0]);
	}

	private void applyState(Job.JobState state, Integer progress,
			Long totalCopied, Long totalCopiedUncompressed, Long totalCopiedPrevious, Long totalCopiedUncompressedPrevious, boolean finalState, boolean incompleteSavepoint)
	{
		jobObjectRunListener.reportProgress(progress);
		
		reportDataCopyStats(state, totalCopied, totalCopiedUncompressed, totalCopiedPrevious, totalCopiedUncompressedPrevious, finalState, incompleteSavepoint);
		
		alerter.l7info("services.jobrunner.jo.action.vm.processing.report.received",
				state, progress / 100f, sourceName, targetName,
					RenderingUtils.prettyBytes(totalCopied),
					RenderingUtils.prettyBytes(totalCopiedUncompressed),
					(finalState ? Lang.get("services.jobrunner.jo.action.vm.processing.report.incomplete", incompleteSavepoint) : ""));
	}

	/**
	 * Will report dataCopy information at the beginning and at the end
	 */
	private void reportDataCopyStats(Job.JobState state, Long totalCopied,
			Long totalCopiedUncompressed, Long totalCopiedPrevious, Long totalCopiedUncompressedPrevious, boolean finalState, boolean incompleteSavepoint)
	{
		final boolean currentIsDataCopy = Job.JobState.DATA_COPY.equals(state);
		final boolean lastWasDataCopy = Job.JobState.DATA_COPY.equals(this.lastJobState);
		// A data copy counts as finished on any final report, or when the previous state was
		// DATA_COPY and the current one is not.
		final boolean dataCopyFinished = finalState || (lastWasDataCopy && !currentIsDataCopy);
		
		final DateTime now = DatetimeUtils.getCurrentDatetime();
		if (finalState)
		{
			// Called on every final report, before the duplicate check below, so it can run more
			// than once.
			jobObjectRunListener.processChildDataCopyFinish(now);
		}
		if (currentIsDataCopy || dataCopyFinished)
		{
			boolean isDataCopyFinished = dataCopyFinished;
			// An incomplete savepoint is always sent as not finished, so it neither sets nor
			// checks the sent flag.
			if (incompleteSavepoint)
			{
				isDataCopyFinished = false;
			}
			if (isDataCopyFinished)
			{
				if (dataCopyFinishedReported)
				{
					return;
				}
				dataCopyFinishedReported = true;
			}
			
			jobObjectRunListener.reportObjectDataCopy(now,
					isDataCopyFinished,
					totalCopied,
					totalCopiedUncompressed,
					totalCopiedPrevious,
					totalCopiedUncompressedPrevious, incompleteSavepoint);
		}
		
	}

	@Override
	public JobStateInfo getLastReport()
	{
		return this.lastReport;
	}

	@Override
	public void reportTransportModes(final Set<JobConstants.TRANSPORT_MODE> transportModes, final boolean isSource)
	{
		this.runAsService.runAsNoException(() -> {
			// Unlike report(), this sets the prefix even when it is null.
			alerter.setLogPrefix(parentThreadLogPrefix);
			try
			{
				alerter.l7info("services.jobrunner.jo.action.vm.processing.mode.report.received",
						StringUtils.join(transportModes, ","), sourceName, targetName);
				jobObjectRunListener.reportTransportModes(DtoHelperService.convertTo(JobOptions.TRANSPORTER_MODE.class, transportModes), isSource);
			}
			finally
			{
				alerter.resetLogPrefix();
			}
		}, accountInfo);
	}

	public boolean reportLogicalSteps(final List<LogicalStepInfo> logicalStepsInfo)
	{
		final Boolean[] result = new Boolean[1];
		this.runAsService.runAsNoException(() -> {
			alerter.setLogPrefix(parentThreadLogPrefix);
			try
			{
				result[0] = jobObjectRunListener.reportTransportLogicalStep(logicalStepsInfo);
			}
			finally
			{
				alerter.resetLogPrefix();
			}
		}, accountInfo);
		// False when the lambda did not store a result.
		return Boolean.TRUE.equals(result[0]);
	}

	
}
