/*
 * Turns progress reports from a migration job into updates on a ProgressListener and log entries
 * that name the source and target. Each report runs under the given account. Byte counters that
 * drop back after a retry are folded into running totals, so the logged amounts keep growing. The
 * last raw report is remembered for getLastReport, and because state carries across calls, one
 * listener serves one transfer.
 */
package com.company.product.services.backup.repository.listener;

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
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.RenderingUtils;

import java.util.List;
import java.util.Set;

public class BackupMigrationProgressListenerImpl implements JobProgressListener {
    private Alerter alerter;
    private RunAsService runAsService;

    private String sourceName;
    private String targetName;
    private AccountInfo accountInfo;
    private ProgressListener progressListener;
    private JobStateInfo lastReport;
    /**
     * These fields hold the counters from the previous DataTransferInfo. The two BeforeRetrying
     * fields sum everything copied in attempts that were restarted.
     */
    private Long lastTotalCopied;
    private Long lastTotalCopiedUncompressed;
    private Long lastTotalCopiedBeforeRetrying = 0L;
    private Long lastTotalCopiedUncompressedBeforeRetrying = 0L;

    /**
     * The log prefix of the thread that built the listener, re-applied in each report so its lines
     * carry the same prefix.
     */
    private final String parentThreadLogPrefix;

    public BackupMigrationProgressListenerImpl(Alerter alerter, RunAsService runAsService, String sourceName,
                                               String targetName, AccountInfo accountInfo, ProgressListener progressListener) {
        this.alerter = alerter;
        this.parentThreadLogPrefix = alerter.getLogPrefix();
        this.runAsService = runAsService;
        this.sourceName = sourceName;
        this.targetName = targetName;
        this.accountInfo = accountInfo;
        this.progressListener = progressListener;
    }

    @Override
    public boolean report(final JobStateInfo raw){
        Boolean[] result = new Boolean[1];
        runAsService.runAsNoException(() -> {
            try{
                // The prefix is applied here and removed in finally, so it does not stay on the
                // calling thread after the report, even when an exception occurs.
                alerter.setLogPrefix(parentThreadLogPrefix);
                long calculatedTotalCopied = 0;
                long calculatedTotalCopiedUncompressed = 0;
                boolean incompleteSavepoint = false;
                if (raw instanceof DataTransferInfo) {
                    DataTransferInfo dataTransferInfo = (DataTransferInfo) raw;
                    Long totalCopied = dataTransferInfo.getTotalCopied();
                    Long totalCopiedUncompressed = dataTransferInfo.getTotalCopiedUncompressed();
                    if (lastTotalCopied != null && lastTotalCopied > totalCopied) { //Counters went back, so the transfer was restarted: keep the totals copied before
                        lastTotalCopiedBeforeRetrying += lastTotalCopied;
                        lastTotalCopiedUncompressedBeforeRetrying += lastTotalCopiedUncompressed;
                    }
                    // Example: the previous report said 500 bytes and the new one says 100, so 500
                    // moves into the before-retrying sum and the total shown is 600. A report that
                    // is not a DataTransferInfo leaves both totals at 0.
                    calculatedTotalCopied = totalCopied + lastTotalCopiedBeforeRetrying;
                    calculatedTotalCopiedUncompressed = totalCopiedUncompressed + lastTotalCopiedUncompressedBeforeRetrying;
                    lastTotalCopied = totalCopied;
                    lastTotalCopiedUncompressed = totalCopiedUncompressed;
                    incompleteSavepoint = dataTransferInfo.isIncompleteSavepoint();
                }
                Job.JobState jobState = raw.getState();
                boolean isFailed = Job.JobState.FAILED.equals(jobState);

                // Progress is in hundredths of a percent. An unfinished report supplies it, and a
                // failed one keeps the listener's current value instead of jumping. Any other
                // report counts as 10000, which is 100%.
                Integer progress = raw instanceof UnfinishedJobStateInfo
                        ? ((UnfinishedJobStateInfo) raw).getProgress().intValue()
                        : isFailed
                        ? progressListener.getCurrentProgress()
                        : 10000;
                boolean finalState = (raw instanceof FinishedJobStateInfo);
                applyState(jobState, progress, calculatedTotalCopied, calculatedTotalCopiedUncompressed, finalState, incompleteSavepoint);
            }catch(Exception e){
                alerter.error(e);
                result[0] = false;
            }finally{
                alerter.resetLogPrefix();
            }
            // The report is stored even after an exception, so getLastReport reflects the latest
            // input whether or not it was applied.
            lastReport = raw;
            // Only the catch block sets false; otherwise the report counts as handled.
            if (result[0] == null) {
                result[0] = true;
            }
        }, accountInfo);

        return Boolean.TRUE.equals(result[0]);
    }

    private void applyState(Job.JobState state, Integer progress, Long totalCopied, Long totalCopiedUncompressed, boolean finalState, boolean incompleteSavepoint) {
        progressListener.report(progress);
        // Example: a progress of 2550 is logged as 25.5 percent.
        float progressInPercent = progress / 100.0F;
        // The incomplete-savepoint note is added only for finished reports; other reports get an
        // empty string in its place.
        alerter.l7info("activity.backup.federated.repo.migration.savepoint.processing.report.received", state, progressInPercent, sourceName,
                targetName, RenderingUtils.prettyBytes(totalCopied), RenderingUtils.prettyBytes(totalCopiedUncompressed),
                    finalState ? Lang.get("activity.backup.federated.repo.migration.savepoint.processing.report.incomplete", incompleteSavepoint) : "");
    }

    @Override
    public JobStateInfo getLastReport() {
        return lastReport;
    }

    @Override
    public void reportTransportModes(Set<JobConstants.TRANSPORT_MODE> transportModes, boolean isSource) {
        //Do nothing
    }

    /**
     * Returns false without looking at the steps.
     */
    public boolean reportLogicalSteps(List<LogicalStepInfo> logicalStepsInfo) {
        //Do nothing
        return false;
    }

}
