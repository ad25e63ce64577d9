package com.company.product.services.job.run.jobRunner.reporting;

import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.call.ReportStepDataCopyProgressRequest;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Listener handed to a job object action. It forwards the action's progress to the step's
 * progress listener, its state and logical steps to the step state listener, and keeps the job
 * run statistics and the execution step's data copy figures up to date.
 */
public class JobObjectRunListener {

    protected final Long jobExecutionStepId;
    protected ProgressListener progressListener;
    protected final StepStateListener stepStateListener;
    protected final JobRunStatistics jobRunStatistics;
    protected final StepTransportModeListener stepTransportModeListener;
    protected final JobExecutionStepService jobExecutionStepService;

    public JobObjectRunListener(Long jobExecutionStepId, ProgressListener progressListener, StepStateListener stepStateListener,
            JobRunStatistics jobRunStatistics, StepTransportModeListener stepTransportModeListener,
            JobExecutionStepService jobExecutionStepService) {
        this.jobExecutionStepId = jobExecutionStepId;
        this.progressListener = progressListener;
        this.stepStateListener = stepStateListener;
        this.jobRunStatistics = jobRunStatistics;
        this.stepTransportModeListener = stepTransportModeListener;
        this.jobExecutionStepService = jobExecutionStepService;
    }

    /**
     * Copy constructor for listeners that wrap another one.
     */
    protected JobObjectRunListener(JobObjectRunListener other) {
        this(other.jobExecutionStepId, other.progressListener, other.stepStateListener, other.jobRunStatistics,
                other.stepTransportModeListener, other.jobExecutionStepService);
    }

    public Long getJobExecutionStepId() {
        return jobExecutionStepId;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public JobObjectRunListener setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    /**
     * The listener for a plugin job of the job object that is no data copy of its step (the boot and the discard of a
     * VM verification): it reports as this one does, but leaves the step's data copy figures to the step's data copy.
     */
    public JobObjectRunListener withoutDataCopy() {
        return new JobObjectRunListener(null, progressListener, stepStateListener, jobRunStatistics, stepTransportModeListener,
                jobExecutionStepService);
    }

    /**
     * Progress in the scale of the progress listener.
     */
    public void reportProgress(Integer progress) {
        if (progress != null && progressListener != null) {
            progressListener.report(progress);
        }
    }

    public void reportState(JobExecutionStep.STATE state) {
        if (stepStateListener != null) {
            stepStateListener.reportJobObjectState(state);
        }
    }

    public boolean reportTransportLogicalStep(List<LogicalStepInfo> logicalStepsInfo) {
        return stepStateListener != null && stepStateListener.reportJobObjectLogicalStep(logicalStepsInfo);
    }

    public void reportUsedTransporters(TransporterHost sourceTransporter, TransporterHost targetTransporter) {
        if (jobRunStatistics != null) {
            jobRunStatistics.reportUsedTransporters(sourceTransporter == null ? null : sourceTransporter.getId(),
                    targetTransporter == null ? null : targetTransporter.getId());
        }
    }

    public void reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE changeType) {
        if (jobRunStatistics != null) {
            jobRunStatistics.reportChangeApplied(changeType);
        }
    }

    public void reportTransportModes(Set<JobOptions.TRANSPORTER_MODE> transportModes, boolean isSource) {
        if (stepTransportModeListener != null) {
            stepTransportModeListener.reportTransportModes(transportModes, isSource);
        }
    }

    /**
     * A data copy report of the job object: the figures go to the job run statistics and, with the
     * speed and duration worked out there, to the execution step.
     */
    public void reportObjectDataCopy(DateTime now, boolean dataCopyFinished, Long totalCopied, Long totalCopiedUncompressed,
            Long totalCopiedPrevious, Long totalCopiedUncompressedPrevious, boolean incompleteSavepoint) {
        if (jobRunStatistics == null || jobExecutionStepId == null) {
            return;
        }
        StepRuntimeInfo info = jobRunStatistics.reportStepDataCopy(jobExecutionStepId, now, dataCopyFinished, totalCopied,
                totalCopiedUncompressed, totalCopiedPrevious, totalCopiedUncompressedPrevious);
        if (jobExecutionStepService != null) {
            JobExecutionStep step = jobExecutionStepService.getStep(jobExecutionStepId);
            if (step != null) {
                jobExecutionStepService.reportStepDataCopyProgress(new ReportStepDataCopyProgressRequest()
                        .setJobExecutionStep(step)
                        .setSpeed(info.getCurrentSpeed())
                        .setDataTransferred(info.getTotalDataCopied())
                        .setDataTransferredUncompressed(info.getTotalDataCopiedUncompressed())
                        .setDataTransferredLastRetry(info.getTotalDataCopiedLastRetry())
                        .setDataTransferredUncompressedLastRetry(info.getTotalDataCopiedUncompressedLastRetry())
                        .setDuration(info.getCurrentDataCopyDuration())
                        .setBandwidthLimit(info.getBandwidthLimit()));
            }
        }
    }

    /**
     * A child data copy (e.g. one savepoint of several) reported its final state. A plain listener
     * has one data copy per job object, so there is nothing to aggregate.
     */
    public void processChildDataCopyFinish(DateTime now) {
    }
}
