/*
 * Gives item runners a stop listener that reads the job run context each time it is asked, and one
 * path that writes a final state to the item's execution record. The three report methods differ
 * only in the state they pass. All of them do nothing when the request carries no execution
 * record.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem;

import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionServiceException;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionItemExecutionService;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionItemExecutionServiceException;
import com.company.product.services.job.siteRecoveryActionExecution.call.ReportSiteRecoveryActionItemExecutionRequest;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base of the runner of one site recovery item: it records the item execution's final state and
 * gives the steps a stop listener that follows the job run.
 */
public abstract class AbstractRunSiteRecoveryActionItem {

    /**
     * Jobs alerter, picked by the AlerterJobs qualifier.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected SiteRecoveryActionItemExecutionService siteRecoveryActionItemExecutionService;

    /**
     * Runs one item step; failures of the execution services may escape as their checked
     * exceptions.
     */
    public abstract RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request)
            throws SiteRecoveryActionExecutionServiceException, SiteRecoveryActionItemExecutionServiceException;

    /**
     * Stopped when the job run is stopped or ran past its schedule end time.
     */
    protected StopListener createStopListener(RunSiteRecoveryActionItemRequest request) {
        // The listener keeps the request, not a snapshot, so each isStopped call sees the
        // context's current state.
        return new DefaultStopListener() {
            @Override
            public boolean isStopped() {
                // A request without a job run context is never stopped.
                return request.getJobRunContext() != null && request.getJobRunContext().isStoppedOrScheduleEndTimeNotInLimits();
            }
        };
    }

    protected void reportSucceeded(RunSiteRecoveryActionItemRequest request) throws SiteRecoveryActionItemExecutionServiceException {
        report(request, SiteRecoveryActionItemExecution.STATE.SUCCEEDED);
    }

    protected void reportFailed(RunSiteRecoveryActionItemRequest request) throws SiteRecoveryActionItemExecutionServiceException {
        report(request, SiteRecoveryActionItemExecution.STATE.FAILED);
    }

    protected void reportStopped(RunSiteRecoveryActionItemRequest request) throws SiteRecoveryActionItemExecutionServiceException {
        report(request, SiteRecoveryActionItemExecution.STATE.STOPPED);
    }

    /**
     * Shared by the three report methods; an exception from the execution service reaches their
     * callers.
     */
    private void report(RunSiteRecoveryActionItemRequest request, SiteRecoveryActionItemExecution.STATE state) throws SiteRecoveryActionItemExecutionServiceException {
        SiteRecoveryActionItemExecution execution = request.getSiteRecoveryActionItemExecution();
        // No execution record to update: the report is dropped without error.
        if (execution == null) {
            return;
        }
        // Only the state is set on the report request; no progress or message is sent here.
        siteRecoveryActionItemExecutionService.report(new ReportSiteRecoveryActionItemExecutionRequest()
                .setSiteRecoveryActionItemExecution(execution)
                .setState(state));
    }
}
