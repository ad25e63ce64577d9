/*
 * Runs one site recovery action item as three phases in order: main runs, cleanups for main
 * actions that succeeded, and post runs. Before anything runs, it collects each action's weight
 * into a GetTotalWorkflowWeightResponse and logs the planned workflow. Each action then gets a
 * slice of the progress range, and a running progress counter advances by that slice. Each invoke
 * helper times its call, logs the start and the outcome, adds an entry to a shared log list and
 * reports the slice end. A failed or stopped main action ends the main phase, but the cleanup and
 * post phases still run.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call.GetTotalWorkflowWeightResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.ActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsCleanupSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionItemRun;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionServiceException;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionItemExecutionServiceException;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance for each lookup, so each run gets its own
 * instance.
 */
@Component
@Scope("prototype")
public class RunSiteRecoveryActionItem extends AbstractRunSiteRecoveryActionItem {


    @Override
    public RunSiteRecoveryActionItemResponse run(final RunSiteRecoveryActionItemRequest request) throws SiteRecoveryActionExecutionServiceException, SiteRecoveryActionItemExecutionServiceException {
        // This failed response is returned when mainRunActions is empty; otherwise each main
        // action's response replaces it, so the caller gets the response of the last main action
        // that ran.
        RunSiteRecoveryActionItemResponse response = RunSiteRecoveryActionItemResponse.failed();

        final List<? extends SupportsMainSiteRecoveryActionItemRun> mainRunActions = request.getMainRunActions();
        final List<? extends SupportsPostSiteRecoveryActionItemRun> postRunActions = request.getPostRunActions();
        // This list holds every main action that also implements the cleanup interface, in
        // main-run order. It is used only for weights and the logged plan. The cleanups that
        // actually run are collected separately below.
        final List<? extends SupportsCleanupSiteRecoveryActionItemRun> cleanupRunActions = detectCleanupRunActions(mainRunActions);
        // Filled only with actions whose main run succeeded, so a failed, stopped or skipped
        // action never gets a cleanup call.
        final List<SupportsCleanupSiteRecoveryActionItemRun> successfullyRunActionsThatNeedCleanup = new ArrayList<>();
        final List<SiteRecoveryActionItemProcessingLogEntry> processingLogEntries = new ArrayList<>();

        boolean isRunSuccess = true;

        // Weights cover all three phases, including cleanups that may never run. Spans are in
        // hundredths of a percent: the log helpers divide them by 100, so 2500 appears as 25.0%.
        final GetTotalWorkflowWeightResponse weightHolder = getTotalWorkflowWeight(mainRunActions, cleanupRunActions, postRunActions);
        printWorkflow(mainRunActions, cleanupRunActions, postRunActions, weightHolder);
        int progress = CommonConstants.SITE_RECOVERY_PROGRESS_START;
        // One stop listener is shared by all main and post actions. Cleanup actions are never
        // given it.
        final StopListener stopListener = createStopListener(request);

        // run all main actions
        for (final SupportsMainSiteRecoveryActionItemRun actionItem : mainRunActions) {
            // Each action gets the range from the current progress to current plus its span. For
            // example, with progress at 1000 and a span of 2500, the action reports within
            // 1000..3500 and the next action starts at 3500.
            final int maxProgress = progress + weightHolder.getProgressSpanMainRun(actionItem);
            response = invokeMainRunAction(request, progress, maxProgress, stopListener, actionItem, processingLogEntries);
            progress = maxProgress;
            if (response.isSucceeded() && actionItem instanceof SupportsCleanupSiteRecoveryActionItemRun) {
                successfullyRunActionsThatNeedCleanup.add((SupportsCleanupSiteRecoveryActionItemRun) actionItem);
            }
            // SUCCEEDED and SKIPPED let the loop continue. Any other result value throws
            // FeatureNotSupportedException, which leaves the method before the cleanup, post and
            // success-report steps.
            switch (response.getResult()) {
                case FAILED:
                    isRunSuccess = false;
                    reportFailed(request);
                    break;
                case STOPPED:
                    isRunSuccess = false;
                    reportStopped(request);
                    break;
                case SUCCEEDED:
                    break;
                case SKIPPED:
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported action item result: " + response.getResult());
            }
            // The break skips the remaining main actions. Their spans are never added to progress,
            // so later phases start lower in the range.
            if (!isRunSuccess) {
                request.getActionItemContext().setSuccess(false);
                break;
            }
        }

        // if there is some important cleanup action - run it, but only when main run for particular action succeeded
        for (int i = successfullyRunActionsThatNeedCleanup.size() - 1; i >= 0; i--) {
            // Walking the list from the end runs cleanups in reverse of the order the main actions
            // ran. Cleanup results are logged but never change isRunSuccess or the returned
            // response.
            final SupportsCleanupSiteRecoveryActionItemRun actionItem = successfullyRunActionsThatNeedCleanup.get(i);
            final int maxProgress = progress + weightHolder.getProgressSpanCleanupRun(actionItem);
            invokeCleanupAction(request, progress, maxProgress, actionItem, processingLogEntries);
            progress = maxProgress;
        }

        // call action post processing
        for (final SupportsPostSiteRecoveryActionItemRun actionItem : postRunActions) {
            // Post actions run whatever the main phase's outcome was, including after a failure or
            // a stop.
            final int maxProgress = progress + weightHolder.getProgressSpanPostRun(actionItem);
            invokePostRunAction(request, progress, maxProgress, stopListener, actionItem, processingLogEntries);
            progress = maxProgress;
        }
        printWorkflowResults(processingLogEntries);
        // Success is reported only when no main action failed or stopped. A failure or stop was
        // already reported inside the loop.
        if (isRunSuccess) {
            reportSucceeded(request);
        }
        return response;
    }

    /**
     * Runs one main action within its progress slice and records its log entry. The ActionItemRun
     * cast assumes every main action also implements ActionItemRun; otherwise it throws
     * ClassCastException.
     */
    private RunSiteRecoveryActionItemResponse invokeMainRunAction(final RunSiteRecoveryActionItemRequest request, int progress, int maxProgress, final StopListener stopListener, final SupportsMainSiteRecoveryActionItemRun actionItem, final List<SiteRecoveryActionItemProcessingLogEntry> processingLogEntries) {
        final DateTime start = DatetimeUtils.getCurrentDatetime();
        final String targetName = CommonUtils.resolveClass(actionItem).getSimpleName();
        alerter.l7info("services.jobrunner.job.action.site.recovery.action.item.main", new Object[]{targetName, (progress / 100f), (maxProgress / 100f)});
        ((ActionItemRun) actionItem).setStopListener(stopListener);
        // The span-scoped listener is stored on the shared action item context, so progress the
        // action reports maps into its own slice. The next invoke call replaces it.
        final ProgressListener actionItemProgressListener = request.getProgressListener().withSpan(progress, maxProgress);
        request.getActionItemContext().setProgressListener(actionItemProgressListener);
        final RunSiteRecoveryActionItemResponse response = actionItem.run(request);
        final DateTime end = DatetimeUtils.getCurrentDatetime();
        // Seconds.secondsBetween truncates to whole seconds, so a 1.9-second run is recorded as 1.
        final int secondsSpent = Seconds.secondsBetween(start, end).getSeconds();
        // The reason text is added only when the response has one; otherwise an empty string fills
        // that message argument.
        alerter.l7info("services.jobrunner.job.action.site.recovery.action.item.main.done", new Object[]{targetName, response.getResult(), secondsSpent, response.getReason() == null ? "" : Lang.get("common.reason", new Object[]{response.getReason()})});

        final SiteRecoveryActionItemProcessingLogEntry statistics = new SiteRecoveryActionItemProcessingLogEntry(targetName, SiteRecoveryActionItemProcessingLogEntry.TYPE.MAIN_RUN, response.getResult(), secondsSpent);
        processingLogEntries.add(statistics);
        // Reporting maxProgress after the call moves overall progress to the slice end, even if
        // the action itself reported less or nothing.
        request.getProgressListener().report(maxProgress);
        return response;
    }

    /**
     * Unlike the main and post helpers, this one sets neither a stop listener nor a new progress
     * listener. The context keeps whichever listener was set last.
     */
    private void invokeCleanupAction(final RunSiteRecoveryActionItemRequest request, int progress, int maxProgress, final SupportsCleanupSiteRecoveryActionItemRun actionItem, final List<SiteRecoveryActionItemProcessingLogEntry> processingLogEntries) {
        final DateTime start = DatetimeUtils.getCurrentDatetime();
        final String targetName = CommonUtils.resolveClass(actionItem).getSimpleName();
        alerter.l7info("services.jobrunner.job.action.site.recovery.action.item.cleanup", new Object[]{targetName, (progress / 100f), (maxProgress / 100f)});
        final RunSiteRecoveryActionItemResponse response = actionItem.runCleanupAfterMainRun(request);
        final DateTime end = DatetimeUtils.getCurrentDatetime();
        final int secondsSpent = Seconds.secondsBetween(start, end).getSeconds();
        alerter.l7info("services.jobrunner.job.action.site.recovery.action.item.cleanup.done", new Object[]{targetName, response.getResult(), secondsSpent});
        final SiteRecoveryActionItemProcessingLogEntry statistics = new SiteRecoveryActionItemProcessingLogEntry(targetName, SiteRecoveryActionItemProcessingLogEntry.TYPE.CLEANUP_RUN, response.getResult(), secondsSpent);
        processingLogEntries.add(statistics);
        request.getProgressListener().report(maxProgress);
    }

    /**
     * Mirrors invokeMainRunAction but calls postRun and logs a POST_RUN entry. It also casts the
     * action to ActionItemRun to attach the shared stop listener.
     */
    private void invokePostRunAction(final RunSiteRecoveryActionItemRequest request, int progress, int maxProgress, final StopListener stopListener, final SupportsPostSiteRecoveryActionItemRun actionItem,
                                     final List<SiteRecoveryActionItemProcessingLogEntry> processingLogEntries) {
        final DateTime start = DatetimeUtils.getCurrentDatetime();
        final String targetName = CommonUtils.resolveClass(actionItem).getSimpleName();
        alerter.l7info("services.jobrunner.job.action.site.recovery.action.item.post", new Object[]{targetName, (progress / 100f), (maxProgress / 100f)});
        ((ActionItemRun) actionItem).setStopListener(stopListener);
        request.getActionItemContext().setProgressListener(request.getProgressListener().withSpan(progress, maxProgress));
        final RunSiteRecoveryActionItemResponse response = actionItem.postRun(request);
        final DateTime end = DatetimeUtils.getCurrentDatetime();
        final int secondsSpent = Seconds.secondsBetween(start, end).getSeconds();
        alerter.l7info("services.jobrunner.job.action.site.recovery.action.item.post.done", new Object[]{targetName, response.getResult(), secondsSpent, response.getReason() == null ? "" : Lang.get("common.reason", new Object[]{response.getReason()})});
        final SiteRecoveryActionItemProcessingLogEntry statistics = new SiteRecoveryActionItemProcessingLogEntry(targetName, SiteRecoveryActionItemProcessingLogEntry.TYPE.POST_RUN, response.getResult(), secondsSpent);
        processingLogEntries.add(statistics);
        request.getProgressListener().report(maxProgress);
    }

    /**
     * Sums the main, cleanup and post weights into one total and keeps each action's own weight in
     * a per-phase map. For example, main weights 3 and 5, cleanup 2 and post 1 give a total of 11.
     */
    private GetTotalWorkflowWeightResponse getTotalWorkflowWeight(final List<? extends SupportsMainSiteRecoveryActionItemRun> mainRunActions,
                                                                  final List<? extends SupportsCleanupSiteRecoveryActionItemRun> cleanupRunActions,
                                                                  final List<? extends SupportsPostSiteRecoveryActionItemRun> postRunActions) {
        int totalWeight = 0;
        final Map<SupportsMainSiteRecoveryActionItemRun, Integer> mainRunActionWeight = new HashMap<>(mainRunActions.size());
        // Sized from mainRunActions because the cleanup list is always a subset of the main
        // actions.
        final Map<SupportsCleanupSiteRecoveryActionItemRun, Integer> cleanupRunActionWeight = new HashMap<>(mainRunActions.size());
        final Map<SupportsPostSiteRecoveryActionItemRun, Integer> postRunActionWeight = new HashMap<>(postRunActions.size());
        // The maps are keyed by action instance. If the same instance appears twice in a list, its
        // map entry is overwritten, but its weight is added to the total twice.
        for (final SupportsMainSiteRecoveryActionItemRun action : mainRunActions) {
            final int weight = action.getRunWeight();
            mainRunActionWeight.put(action, weight);
            totalWeight += weight;
        }
        for (final SupportsCleanupSiteRecoveryActionItemRun action : cleanupRunActions) {
            final int weight = action.getCleanupRunWeight();
            cleanupRunActionWeight.put(action, weight);
            totalWeight += weight;
        }
        for (final SupportsPostSiteRecoveryActionItemRun action : postRunActions) {
            final int weight = action.getPostRunWeight();
            postRunActionWeight.put(action, weight);
            totalWeight += weight;
        }
        return new GetTotalWorkflowWeightResponse(totalWeight, mainRunActionWeight, cleanupRunActionWeight, postRunActionWeight);
    }

    /**
     * Keeps the main actions that also implement the cleanup interface, in their original order.
     */
    private List<? extends SupportsCleanupSiteRecoveryActionItemRun> detectCleanupRunActions(final List<? extends SupportsMainSiteRecoveryActionItemRun> mainRunActions) {
        final List<SupportsCleanupSiteRecoveryActionItemRun> cleanupActions = new ArrayList<>(mainRunActions.size());
        for (SupportsMainSiteRecoveryActionItemRun action : mainRunActions) {
            if (action instanceof SupportsCleanupSiteRecoveryActionItemRun) {
                cleanupActions.add((SupportsCleanupSiteRecoveryActionItemRun) action);
            }
        }
        return cleanupActions;
    }

    /**
     * Logs one line per action and phase in the form "Name, 25.0%". The span from weightHolder is
     * divided by 100 to give a percentage.
     */
    private void printWorkflow(
            final List<? extends SupportsMainSiteRecoveryActionItemRun> mainRunActions,
            final List<? extends SupportsCleanupSiteRecoveryActionItemRun> cleanupRunActions,
            final List<? extends SupportsPostSiteRecoveryActionItemRun> postRunActions,
            final GetTotalWorkflowWeightResponse weightHolder) {
        StringBuilder mainRun = new StringBuilder();
        StringBuilder cleanupRun = new StringBuilder();
        StringBuilder postRun = new StringBuilder();
        for (SupportsMainSiteRecoveryActionItemRun action : mainRunActions) {
            String targetName = CommonUtils.resolveClass(action).getSimpleName();
            // Actions that implement cleanup appear in both the main list and the cleanup list,
            // each with its own span.
            mainRun.append(targetName).append(", ").append(weightHolder.getProgressSpanMainRun(action) / 100f).append("%\n");
        }
        for (SupportsCleanupSiteRecoveryActionItemRun action : cleanupRunActions) {
            String targetName = CommonUtils.resolveClass(action).getSimpleName();
            cleanupRun.append(targetName).append(", ").append(weightHolder.getProgressSpanCleanupRun(action) / 100f).append("%\n");
        }
        for (SupportsPostSiteRecoveryActionItemRun action : postRunActions) {
            String targetName = CommonUtils.resolveClass(action).getSimpleName();
            postRun.append(targetName).append(", ").append(weightHolder.getProgressSpanPostRun(action) / 100f).append("%\n");
        }
        alerter.l7info("services.jobrunner.job.action.site.recovery.action.item.dump", new Object[]{mainRun.toString(), cleanupRun.toString(), postRun.toString()});
    }

    /**
     * Joins one localized line per processed action, in the order the actions ran, and logs them
     * as a single message. If nothing ran, an empty string is logged.
     */
    private void printWorkflowResults(final List<SiteRecoveryActionItemProcessingLogEntry> processingLogEntries) {
        String results = "";
        for (final SiteRecoveryActionItemProcessingLogEntry entry : processingLogEntries) {
            results += Lang.get("services.jobrunner.job.action.site.recovery.action.item.dump.entry", new Object[]{entry.getAction(), entry.getResult(), entry.getType(), entry.getSecondsSpent()});
        }
        alerter.l7info("services.jobrunner.job.action.site.recovery.action.item.results.dump", new Object[]{results});
    }

}
