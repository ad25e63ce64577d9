/*
 * Forwards the progress reports of one item's plugin job to the item's progress listener and logs
 * each received report and transport-mode report. Each call runs through runAsService under the
 * stored account. The log prefix captured when the listener is built is set on the reporting
 * thread for the duration of the call. It is then reset in a finally block, so the prefix does not
 * stay on that thread for later logging. The most recent report is kept for getLastReport.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.job.model.progress.UnfinishedJobStateInfo;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.logging.Alerter;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Takes the progress reports of the plugin job of a site recovery item and reports them to the
 * item's progress listener, under the stored account and the log prefix of the creating thread.
 * Progress is in hundredths of a percent; a final report counts as 100% unless the last unfinished
 * report is kept for a failed or stopped job.
 */
public class SiteRecoveryActionItemProgressListener implements JobProgressListener {

    private final Alerter alerter;
    private final RunAsService runAsService;
    private final String sourceName;
    private final String targetName;
    private final AccountInfo accountInfo;
    private final ProgressListener progressListener;
    private final String parentThreadLogPrefix;
    /**
     * Written in report and read in getLastReport, which may be called from another thread, so it
     * is volatile.
     */
    private volatile JobStateInfo lastReport;

    public SiteRecoveryActionItemProgressListener(Alerter alerter, RunAsService runAsService, String sourceName, String targetName,
            AccountInfo accountInfo, ProgressListener progressListener) {
        this.alerter = alerter;
        this.runAsService = runAsService;
        this.sourceName = sourceName;
        this.targetName = targetName;
        this.accountInfo = accountInfo;
        this.progressListener = progressListener;
        // Read once here, on the thread that builds the listener, so later reports can log under
        // that thread's prefix.
        this.parentThreadLogPrefix = alerter.getLogPrefix();
    }

    @Override
    public boolean report(final JobStateInfo raw) {
        // A one-element array because the lambda cannot assign a local variable. It stays false
        // when the body throws, so the caller sees an error as a failed report.
        final boolean[] result = {false};
        runAsService.runAsNoException(() -> {
            try {
                if (parentThreadLogPrefix != null) {
                    // Only set when a prefix was captured; the finally block resets only in that
                    // same case, so the two calls stay paired.
                    alerter.setLogPrefix(parentThreadLogPrefix);
                }
                // Only unfinished reports that carry a progress value are forwarded and logged.
                // Other reports are still stored below as the last report.
                if (raw instanceof UnfinishedJobStateInfo unfinished && unfinished.getProgress() != null) {
                    int progress = unfinished.getProgress().intValue();
                    if (progressListener != null) {
                        progressListener.report(progress);
                    }
                    // The progress is in hundredths of a percent, so it is divided by 100 for the
                    // log; for example, 5000 is logged as 50.0.
                    alerter.l7info("services.jobrunner.jo.action.vm.processing.report.received", raw.getState(), progress / 100f,
                            sourceName, targetName, "", "", "");
                }
                // Stored only when the steps above did not throw.
                lastReport = raw;
                result[0] = true;
            } catch (Exception e) {
                alerter.error(e);
            } finally {
                if (parentThreadLogPrefix != null) {
                    alerter.resetLogPrefix();
                }
            }
        }, accountInfo);
        return result[0];
    }

    @Override
    public JobStateInfo getLastReport() {
        return lastReport;
    }

    @Override
    public void reportTransportModes(final Set<JobConstants.TRANSPORT_MODE> transportModes, final boolean isSource) {
        runAsService.runAsNoException(() -> {
            if (parentThreadLogPrefix != null) {
                // Unlike report, the prefix is set before the try, but it is still reset in
                // finally.
                alerter.setLogPrefix(parentThreadLogPrefix);
            }
            try {
                // The transport modes are logged as one comma-separated string.
                alerter.l7info("services.jobrunner.jo.action.vm.processing.mode.report.received", StringUtils.join(transportModes, ","),
                        sourceName, targetName);
            } finally {
                if (parentThreadLogPrefix != null) {
                    alerter.resetLogPrefix();
                }
            }
        }, accountInfo);
    }
}
