/*
 * Base for site recovery actions. Subclasses implement run, and the helpers here turn an outcome
 * into a response while recording the action execution's state and progress. Each handle method
 * first reports a state through report to siteRecoveryActionExecutionService, then returns the
 * matching RunSiteRecoveryActionResponse. Progress values also go to the request's
 * ProgressCalculator under the action's id. A second set of report overloads records state for
 * single action item executions, and handleActionItemResults counts the items' final states to
 * pick the action's outcome. Progress listeners built here feed updates into these report methods
 * on a scale from 0 to CommonConstants.PROGRESS_10000.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.progress.ProgressCalculator;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr20;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionService;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionServiceException;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionItemExecutionService;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionItemExecutionServiceException;
import com.company.product.services.job.siteRecoveryActionExecution.call.ReportSiteRecoveryActionExecutionRequest;
import com.company.product.services.job.siteRecoveryActionExecution.call.ReportSiteRecoveryActionItemExecutionRequest;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * @title Abstract run site recovery action
 * @desc Handles all operations common for site recovery actions
 */
public abstract class AbstractRunSiteRecoveryAction extends AbstractSiteRecoveryAction
{

    @Autowired
    protected SiteRecoveryActionExecutionService siteRecoveryActionExecutionService;
    @Autowired
    protected SiteRecoveryActionItemExecutionService siteRecoveryActionItemExecutionService;
    @Autowired
    protected RunAsService runAsService;
    @Autowired
    protected EventRenderingService eventRenderingService;

    /**
     * The method is declared to throw Exception, so a subclass may let any failure escape run.
     */
    public abstract RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request)
            throws Exception;

    // --------------------------------------------------------------------
    // Main handlers

    RunSiteRecoveryActionResponse handleFailedAction(
            RunSiteRecoveryActionRequest request,
            Object reason)
            throws SiteRecoveryActionExecutionServiceException
    {
        // All three failure overloads record FAILED with no progress and differ only in the detail
        // given to RunSiteRecoveryActionResponse.failed. If reporting throws, no response is built
        // and the exception reaches the caller.
        reportFailed(request);
        return RunSiteRecoveryActionResponse.failed(reason);
    }

    RunSiteRecoveryActionResponse handleFailedAction(
            RunSiteRecoveryActionRequest request,
            Throwable t)
            throws SiteRecoveryActionExecutionServiceException
    {
        reportFailed(request);
        return RunSiteRecoveryActionResponse.failed(t);
    }

    RunSiteRecoveryActionResponse handleFailedAction(
            RunSiteRecoveryActionRequest request,
            BasicEvent event)
            throws SiteRecoveryActionExecutionServiceException
    {
        reportFailed(request);
        return RunSiteRecoveryActionResponse.failed(event);
    }

    RunSiteRecoveryActionResponse handleStoppedAction(
            RunSiteRecoveryActionRequest request)
            throws SiteRecoveryActionExecutionServiceException
    {
        // Only the state is recorded; the stored progress is left as it was.
        reportStopped(request);
        return RunSiteRecoveryActionResponse.stopped();
    }

    RunSiteRecoveryActionResponse handleSucceededAction(
            RunSiteRecoveryActionRequest request)
            throws SiteRecoveryActionExecutionServiceException
    {
        // Success records both full progress (PROGRESS_10000) and SUCCEEDED, so the calculator
        // also sees this action as complete.
        reportSucceeded(request);
        return RunSiteRecoveryActionResponse.succeeded();
    }

    RunSiteRecoveryActionResponse handleJumpToSpecificAction(
            RunSiteRecoveryActionRequest request,
            String targetActionUuid)
            throws SiteRecoveryActionExecutionServiceException
    {
        // The action is recorded as succeeded, and the response carries targetActionUuid for the
        // caller to act on.
        reportSucceeded(request);
        return RunSiteRecoveryActionResponse.jumpToSpecificAction(targetActionUuid);
    }

    RunSiteRecoveryActionResponse handleFinishedSiteRecovery(
            RunSiteRecoveryActionRequest request)
            throws SiteRecoveryActionExecutionServiceException
    {
        reportSucceeded(request);
        return RunSiteRecoveryActionResponse.finishedSiteRecovery();
    }

    RunSiteRecoveryActionResponse handleFailedSiteRecovery(
            RunSiteRecoveryActionRequest request)
            throws SiteRecoveryActionExecutionServiceException
    {
        // The action's own execution is recorded as SUCCEEDED; only the returned response signals
        // the failed site recovery.
        reportSucceeded(request);
        return RunSiteRecoveryActionResponse.failedSiteRecovery();
    }

    // --------------------------------------------------------------------
    // Action execution tracking methods

    void reportProgress(RunSiteRecoveryActionRequest request,
            int progress)
            throws SiteRecoveryActionExecutionServiceException
    {
        // This is a progress-only update: state is null, so the report request carries no state.
        report(request, progress, null);
    }

    private void reportStopped(RunSiteRecoveryActionRequest request)
            throws SiteRecoveryActionExecutionServiceException
    {
        report(request, null, SiteRecoveryActionExecution.STATE.STOPPED);
    }

    private void reportSucceeded(RunSiteRecoveryActionRequest request)
            throws SiteRecoveryActionExecutionServiceException
    {
        report(request,
                CommonConstants.PROGRESS_10000,
                SiteRecoveryActionExecution.STATE.SUCCEEDED);
    }

    private void reportFailed(RunSiteRecoveryActionRequest request)
            throws SiteRecoveryActionExecutionServiceException
    {
        report(request, null, SiteRecoveryActionExecution.STATE.FAILED);
    }

    /**
     * report sends one service call with whichever values are set. Progress also goes to the
     * calculator, so a state-only report such as reportStopped leaves the calculator unchanged.
     */
    private void report(RunSiteRecoveryActionRequest request,
            @N Integer progress,
            @N SiteRecoveryActionExecution.STATE state)
            throws SiteRecoveryActionExecutionServiceException
    {
        // Skip if nothing is reported
        if (progress == null && state == null) {
            // When both values are null, neither the service nor the calculator is called.
            return;
        }

        // Report to the service
        ReportSiteRecoveryActionExecutionRequest reportRequest = (new ReportSiteRecoveryActionExecutionRequest())
                .setSiteRecoveryActionExecution(request.getSiteRecoveryActionExecution())
                .setProgress(progress)
                .setState(state);
        siteRecoveryActionExecutionService.report(reportRequest);

        // Report to the request's progress calculator
        if (progress != null) {
            // The calculator is keyed by the action's id, which lets progress from several actions
            // be told apart.
            request.getProgressCalculator().report(
                    request.getSiteRecoveryActionWithDetails().getId(),
                    progress);
        }
    }

    ProgressListener createActionExecutionProgressListener(RunSiteRecoveryActionRequest request)
    {
        // Each update from the high-precision listener becomes a progress-only report. Service
        // errors are logged, not thrown, because the callback cannot pass on the checked
        // exception.
        ProgressListener progressListener = ProgressListener.createHighPrecision(
                0,
                CommonConstants.PROGRESS_10000,
                progress -> {
                    // Report the action progress
                    try {
                        reportProgress(request, progress);
                    } catch (SiteRecoveryActionExecutionServiceException e) {
                        alerter.error(e);
                    }
                });
        // The listener's parent is the stop listener that createStopListener builds from the same
        // request.
        progressListener.setParentStopListener(createStopListener(request));

        return progressListener;
    }

    ProgressListener createActionItemExecutionProgressListener(
            Long itemId,
            SiteRecoveryActionItemExecution siteRecoveryActionItemExecution,
            ProgressCalculator progressCalculator)
    {
        // Each update is sent to the item execution service and then to progressCalculator under
        // itemId. If the service report throws, the calculator update for that value is skipped.
        // This listener gets no parent stop listener.
        return ProgressListener.createHighPrecision(
                0,
                CommonConstants.PROGRESS_10000,
                progress -> {
                    try {
                        report(siteRecoveryActionItemExecution,
                                progress,
                                null);
                        progressCalculator.report(itemId, progress);
                    } catch (SiteRecoveryActionItemExecutionServiceException e) {
                        alerter.error(e);
                    }
                });
    }

    /**
     * This is the item-level counterpart of the action report, with the same rule that skips a
     * call when both values are null. It never touches a progress calculator; that happens only
     * through the item progress listener.
     */
    void report(
            SiteRecoveryActionItemExecution siteRecoveryActionItemExecution,
            @N Integer progress,
            @N SiteRecoveryActionItemExecution.STATE state)
            throws SiteRecoveryActionItemExecutionServiceException
    {
        // Skip if nothing is reported
        if (progress == null && state == null) {
            return;
        }

        // Report to the service
        ReportSiteRecoveryActionItemExecutionRequest reportRequest = new ReportSiteRecoveryActionItemExecutionRequest()
                .setSiteRecoveryActionItemExecution(siteRecoveryActionItemExecution)
                .setProgress(progress)
                .setState(state);
        siteRecoveryActionItemExecutionService.report(reportRequest);
    }

    void reportRunning(
            SiteRecoveryActionItemExecution siteRecoveryActionItemExecution)
            throws SiteRecoveryActionItemExecutionServiceException
    {
        // Only the RUNNING state is recorded, with no progress.
        report(siteRecoveryActionItemExecution,
                null,
                SiteRecoveryActionItemExecution.STATE.RUNNING);
    }

    void reportStopped(SiteRecoveryActionItemExecution siteRecoveryActionItemExecution,
            ProgressListener progressListener)
            throws SiteRecoveryActionItemExecutionServiceException
    {
        // When progressListener comes from createActionItemExecutionProgressListener, the report
        // below also sends a progress-only update to the item service and to the calculator under
        // its item id.
        report(siteRecoveryActionItemExecution,
                null,
                SiteRecoveryActionItemExecution.STATE.STOPPED);
        // Report to current progress. Use not null progress, because of
        // null reported progress made above
        progressListener.report(CommonConstants.PROGRESS_10000);
    }

    void reportSucceeded(SiteRecoveryActionItemExecution siteRecoveryActionItemExecution,
            ProgressListener progressListener)
            throws SiteRecoveryActionItemExecutionServiceException
    {
        // Here the service receives full progress and SUCCEEDED together. The listener report
        // after it can send a second, progress-only update for the same item.
        report(siteRecoveryActionItemExecution,
                CommonConstants.PROGRESS_10000,
                SiteRecoveryActionItemExecution.STATE.SUCCEEDED);
        progressListener.report(CommonConstants.PROGRESS_10000);
    }

    void reportFailed(SiteRecoveryActionItemExecution siteRecoveryActionItemExecution,
            ProgressListener progressListener)
            throws SiteRecoveryActionItemExecutionServiceException
    {
        // The item is recorded as FAILED, yet its progress is still pushed to full, so the overall
        // progress can reach completion even when items fail.
        report(siteRecoveryActionItemExecution,
                null,
                SiteRecoveryActionItemExecution.STATE.FAILED);
        // Report to current progress. Use not null progress, because of
        // null reported progress made above
        progressListener.report(CommonConstants.PROGRESS_10000);
    }

    void reportFailedNoException(SiteRecoveryActionItemExecution siteRecoveryActionItemExecution)
    {
        try {
            // Unlike reportFailed, this logs a service error instead of throwing it, and it moves
            // no progress listener.
            report(siteRecoveryActionItemExecution,
                    null,
                    SiteRecoveryActionItemExecution.STATE.FAILED);
        } catch (SiteRecoveryActionItemExecutionServiceException e) {
            alerter.error(e);
        }
    }

    SiteRecoveryActionItemExecution createSiteRecoveryActionItemExecution(
            SiteRecoveryActionExecution siteRecoveryActionExecution,
            String itemVid,
            String itemName)
            throws SiteRecoveryActionItemExecutionServiceException
    {
        // Each new item execution starts at progress 0 in the RUNNING state; later reports move it
        // on from there.
        return siteRecoveryActionItemExecutionService.create(
                siteRecoveryActionExecution,
                itemVid,
                itemName,
                0,
                SiteRecoveryActionItemExecution.STATE.RUNNING);
    }

    RunSiteRecoveryActionResponse handleActionItemResults(RunSiteRecoveryActionRequest request)
            throws SiteRecoveryActionExecutionServiceException
    {
        try {
            SiteRecoveryActionExecution siteRecoveryActionExecution = request.getSiteRecoveryActionExecution();
            // Only the final states of the items stored for this action execution decide the
            // result returned below.
            List<SiteRecoveryActionItemExecution> siteRecoveryActionItemExecutions = siteRecoveryActionItemExecutionService.getBySiteRecoveryActionExecution(
                    siteRecoveryActionExecution);

            // Count action item executions by state
            int failedCount = 0;
            int stoppedCount = 0;
            int succeededCount = 0;
            for (SiteRecoveryActionItemExecution siteRecoveryActionItemExecution : siteRecoveryActionItemExecutions) {
                // Inside the switch, continue skips to the next item in the for loop.
                switch (siteRecoveryActionItemExecution.getState()) {
                case FAILED: {
                    failedCount++;
                    continue;
                }

                case STOPPED: {
                    stoppedCount++;
                    continue;
                }

                case SUCCEEDED: {
                    succeededCount++;
                    continue;
                }

                default: {
                    // Any item not yet FAILED, STOPPED or SUCCEEDED, such as one still RUNNING,
                    // ends the method with this exception, which is not caught here.
                    throw new FeatureNotSupportedException(
                            "Unsupported state: " + siteRecoveryActionItemExecution.getState());
                }
                }
            }

            // Failure takes precedence over stop, and stop over success. For example, 1 failed and
            // 5 succeeded items give a failure whose message carries the count 1.
            if (failedCount > 0) {
                return handleFailedAction(
                        request,
                        Lang.toKey("services.jobrunner.job.action.site.recovery.action.failed.has.failed.action.items",
                                failedCount));
            }

            if (stoppedCount > 0) {
                return handleStoppedAction(request);
            }

            if (succeededCount > 0) {
                return handleSucceededAction(request);
            }

            // Loop completed without failed, stopped and succeeded tasks
            // Check if this task was killed
            if (isStopped(request)) {
                return handleStoppedAction(request);
            }

            // This is reached when there are zero item executions and no stop was requested.
            return handleFailedAction(
                    request,
                    Lang.toKey("services.jobrunner.job.action.site.recovery.action.failed.no.successful.action.items"));
        } catch (SiteRecoveryActionItemExecutionServiceException e) {
            // Item-level service errors are wrapped, so callers only need to handle the
            // action-level exception type.
            throw new SiteRecoveryActionExecutionServiceException(e);
        }
    }

    void notifyNoSourceObjects(Job job, SiteRecoveryAction action)
    {
        // The job type description comes from the site recovery activity and the action's
        // hypervisor type. The alarm changes no execution state and returns no response.
        JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(
                EventConstants.ACTIVITY.SITE_RECOVERY,
                action.getHvType());
        // Generate the alarm
        AbstractJobEvent event = new AlarmSr20(job, action, jobTypeDescriptor);
        alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, event);
    }
}
