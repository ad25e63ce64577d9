/*
 * Runs a site recovery job's actions one at a time as a prototype-scoped job action. run() reads
 * the job execution to learn whether this is a test run, then loads the actions and sorts them by
 * position. It walks them with an index that jumps may move. For each action, runAction() creates
 * an execution record, runs the steps that the action type's strategy returns, reports the final
 * state and event, and marks the action complete in a ProgressCalculator. The calculator and the
 * list of failed action names exist only for one run() call.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.JobRunnerService;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.progress.ProgressCalculator;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call.GetSiteRecoveryActionActionsResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.SiteRecoveryActionProcessingFailedEvent;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.SiteRecoveryActionProcessingSkippedEvent;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.SiteRecoveryActionProcessingStartedEvent;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.SiteRecoveryActionProcessingStoppedEvent;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.SiteRecoveryActionProcessingSucceededEvent;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionService;
import com.company.product.services.job.siteRecoveryActionExecution.call.ReportSiteRecoveryActionExecutionRequest;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The main step of a site recovery job: runs the job's site recovery actions in their order. An
 * action that is disabled, or meant only for the other run type (test or production), is skipped.
 * Each action gets its execution record and runs the workflow its action strategy builds (main
 * steps until one does not succeed, then all post steps). An action may end the site recovery
 * (finished or failed) or jump to another action; a failed action stops the run unless its error
 * handling says continue. The job's progress is the mean of its actions' progress.
 */
@Component(RunSiteRecoveryActions.BEAN_NAME)
@Scope("prototype")
public class RunSiteRecoveryActions extends AbstractJobAction implements SupportsMainRun {

    /**
     * Serves both as the component name and as a public constant for looking the bean up;
     * prototype scope gives each lookup its own instance.
     */
    public static final String BEAN_NAME = "RunSiteRecoveryActions";

    /**
     * Supplies the per-action-type run strategy that decides which main and post steps an action
     * gets.
     */
    @Autowired
    private JobRunnerService jobRunnerService;

    /**
     * Creates each action's execution record before its steps run and reports that record's final
     * state afterwards.
     */
    @Autowired
    private SiteRecoveryActionExecutionService siteRecoveryActionExecutionService;

    /**
     * Returns stopped, failed or succeeded. Any Throwable thrown while loading or running is
     * logged and turned into a failed response, so the method itself does not throw.
     */
    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        JobRunContext context = request.getContext();
        try {
            JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
            // Decides, through runsIn, which actions are skipped: test runs skip production-only
            // actions and production runs skip test-only ones.
            boolean testRun = jobExecution.isTestSiteRecovery();
            // The ids of all actions, skipped ones included, go to the calculator; every action
            // later reports 10000 for its id, whether it ran or was skipped.
            List<SiteRecoveryAction> actions = loadActions(context.getJob());
            List<Long> ids = new ArrayList<>();
            for (SiteRecoveryAction action : actions) {
                ids.add(action.getId());
            }
            // Without a job run listener the calculator gets null instead of a progress listener.
            ProgressListener jobProgress = request.getJobRunListener() == null ? null : request.getJobRunListener().getProgressListener();
            ProgressCalculator progressCalculator = new ProgressCalculator(ids, jobProgress);

            // Collects the names of failed actions whose error handling is CONTINUE; any such name
            // makes the whole run fail at the end, even when the loop completes.
            List<String> failedActions = new ArrayList<>();
            int index = 0;
            // An index is used instead of for-each because a jump may set it to any position, an
            // earlier one included, which runs those actions again.
            while (index < actions.size()) {
                // Checked before every action, also right after a jump, so a stop takes effect
                // between actions and never in the middle of one.
                if (context.isStoppedOrScheduleEndTimeNotInLimits()) {
                    return RunJobActionResponse.stopped();
                }
                SiteRecoveryAction action = actions.get(index);
                // A null enabled flag counts as disabled, because only Boolean.TRUE passes this
                // check.
                if (!Boolean.TRUE.equals(action.getEnabled()) || !runsIn(action, testRun)) {
                    alerter.eventInfo(EventConstants.SOURCE.JOB_EXECUTION, new SiteRecoveryActionProcessingSkippedEvent(context.getJob(), action));
                    progressCalculator.report(action.getId(), com.company.product.constants.CommonConstants.PROGRESS_10000);
                    index++;
                    continue;
                }
                // The position passed is the index in the sorted list, not the action's stored
                // position value.
                RunSiteRecoveryActionResponse response = runAction(context, jobExecution, action, index, progressCalculator);

                // Finishing leaves the loop but still goes through the final check. For example,
                // if A fails under CONTINUE and B then finishes the recovery, the result is failed
                // with the message "site recovery actions failed: A".
                if (response.isSiteRecoveryFinished()) {
                    break;
                }
                // The checks run in this order: finished, site recovery failed, stopped, failed.
                // The first flag that is set decides the outcome.
                if (response.isSiteRecoveryFailed()) {
                    return RunJobActionResponse.failed(response.getReason() != null ? response.getReason()
                            : "site recovery failed at action " + action.getName());
                }
                if (response.isStopped()) {
                    return RunJobActionResponse.stopped();
                }
                if (response.isFailed()) {
                    failedActions.add(action.getName());
                    // Any other mode, null included, ends the run at once with the action's
                    // reason, or with its name when there is no reason.
                    if (action.getErrorHandlingMode() != SiteRecoveryAction.ERROR_HANDLING_MODE.CONTINUE) {
                        return RunJobActionResponse.failed(response.getReason() != null ? response.getReason()
                                : "site recovery action failed: " + action.getName());
                    }
                }
                // A jump is honoured only on success. A failed action under CONTINUE that asked
                // for a jump just moves on to the next index.
                if (response.isSucceeded() && response.isJumpToSpecificAction()) {
                    int target = indexOf(actions, response.getSpecificActionUuid());
                    if (target < 0) {
                        // A jump to an unknown uuid fails the whole job rather than skipping the
                        // jump.
                        return RunJobActionResponse.failed("site recovery action not found: " + response.getSpecificActionUuid());
                    }
                    index = target;
                    continue;
                }
                index++;
            }
            // Reached by running past the last action or by a finished recovery. Success requires
            // that no action failed under CONTINUE.
            return failedActions.isEmpty() ? RunJobActionResponse.succeeded()
                    : RunJobActionResponse.failed("site recovery actions failed: " + String.join(", ", failedActions));
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    /**
     * Runs one action: its main steps in order until one does not succeed (or asks to jump or to
     * end the site recovery), then all its post steps; records the events and the final state.
     */
    private RunSiteRecoveryActionResponse runAction(JobRunContext context, JobExecution jobExecution, SiteRecoveryAction action,
            int position, ProgressCalculator progressCalculator) throws Exception {
        // The start time is taken before the record is created, so the reported seconds include
        // record creation and the post steps.
        Job job = context.getJob();
        long started = System.currentTimeMillis();
        // The record is created before the started event is raised, so the steps can report
        // against it through the request.
        SiteRecoveryActionExecution execution = siteRecoveryActionExecutionService.create(jobExecution, action, position);
        alerter.eventInfo(EventConstants.SOURCE.JOB_EXECUTION, new SiteRecoveryActionProcessingStartedEvent(job, action));

        RunSiteRecoveryActionContext actionContext = new RunSiteRecoveryActionContext()
                .setAction(action)
                .setActivity(action.getActivity())
                .setActionObjects(new ArrayList<SourceObject>(action.getObjects()));
        RunSiteRecoveryActionRequest actionRequest = new RunSiteRecoveryActionRequest()
                .setJobRunContext(context)
                .setProgressCalculator(progressCalculator)
                .setSiteRecoveryActionWithDetails(action)
                .setSiteRecoveryActionExecution(execution)
                .setActionRunContext(actionContext)
                .setStopListener(context::isStoppedOrScheduleEndTimeNotInLimits);

        RunSiteRecoveryActionResponse response;
        // Starts empty, so if the strategy lookup or getActions throws, no post steps run.
        List<SupportsPostSiteRecoveryActionRun> postRunActions = new ArrayList<>();
        try {
            GetSiteRecoveryActionActionsResponse workflow = jobRunnerService.getSiteRecoveryActionRunStrategy(action.getType()).getActions(context);
            postRunActions = workflow.getPostRunActions();
            // The default response is succeeded, so an action whose strategy returns no main steps
            // counts as successful.
            response = RunSiteRecoveryActionResponse.succeeded();
            for (SupportsMainSiteRecoveryActionRun step : workflow.getMainRunActions()) {
                response = step.run(actionRequest);
                // The response kept is the last step's, so a jump or a non-success from any step
                // becomes the action's result.
                if (!response.isSucceeded() || response.isJumpToSpecificAction()) {
                    break;
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
            response = RunSiteRecoveryActionResponse.failed(t);
        }
        // Post steps always run, each in its own try block, so one failing or throwing step does
        // not skip the rest. Their results never change the action's response.
        for (SupportsPostSiteRecoveryActionRun step : postRunActions) {
            try {
                RunSiteRecoveryActionResponse postResponse = step.postRun(actionRequest);
                // A null post response is accepted and treated as not failed.
                if (postResponse != null && postResponse.isFailed()) {
                    alerter.warn("site recovery post step " + step.getClass().getSimpleName() + " failed: " + postResponse.getReason());
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
        }

        // Whole seconds, truncated: 2999 ms gives 2.
        int seconds = (int) ((System.currentTimeMillis() - started) / 1000);
        SiteRecoveryActionExecution.STATE state;
        // A response that is neither failed nor stopped is recorded as SUCCEEDED. This includes
        // one that finishes the recovery or asks for a jump.
        if (response.isFailed()) {
            state = SiteRecoveryActionExecution.STATE.FAILED;
            // A missing reason is passed to the event as an empty string.
            alerter.eventError(EventConstants.SOURCE.JOB_EXECUTION, new SiteRecoveryActionProcessingFailedEvent(job, action,
                    response.getReason() != null ? response.getReason() : "", seconds));
        } else if (response.isStopped()) {
            state = SiteRecoveryActionExecution.STATE.STOPPED;
            alerter.eventWarning(EventConstants.SOURCE.JOB_EXECUTION, new SiteRecoveryActionProcessingStoppedEvent(job, action, seconds));
        } else {
            state = SiteRecoveryActionExecution.STATE.SUCCEEDED;
            alerter.eventInfo(EventConstants.SOURCE.JOB_EXECUTION, new SiteRecoveryActionProcessingSucceededEvent(job, action, seconds));
        }
        // the steps report the state as they end; an action whose steps did not is closed here
        siteRecoveryActionExecutionService.report(new ReportSiteRecoveryActionExecutionRequest()
                .setSiteRecoveryActionExecution(execution)
                .setProgress(state == SiteRecoveryActionExecution.STATE.SUCCEEDED ? com.company.product.constants.CommonConstants.PROGRESS_10000 : null)
                .setState(state));
        // Full progress is reported whatever the state, so failed and stopped actions also count
        // as complete in the job's progress.
        progressCalculator.report(action.getId(), com.company.product.constants.CommonConstants.PROGRESS_10000);
        return response;
    }

    /**
     * Test runs take the actions meant for testing, production runs those meant for production.
     */
    private static boolean runsIn(SiteRecoveryAction action, boolean testRun) {
        // A null mode counts as TESTING_AND_PRODUCTION. For example, mode TESTING in a production
        // run (testRun false) returns false, and the action is skipped.
        SiteRecoveryAction.ACTION_MODE mode = action.getActionMode();
        if (mode == null || mode == SiteRecoveryAction.ACTION_MODE.TESTING_AND_PRODUCTION) {
            return true;
        }
        return testRun ? mode == SiteRecoveryAction.ACTION_MODE.TESTING : mode == SiteRecoveryAction.ACTION_MODE.PRODUCTION;
    }

    /**
     * Returns the index of the first action whose non-null uuid equals the given one, or -1 if
     * there is none. A null uuid argument never matches.
     */
    private static int indexOf(List<SiteRecoveryAction> actions, String uuid) {
        for (int i = 0; i < actions.size(); i++) {
            if (actions.get(i).getUuid() != null && actions.get(i).getUuid().equals(uuid)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The job's actions in their order, with their details and objects loaded for the run.
     */
    private List<SiteRecoveryAction> loadActions(Job job) throws Exception {
        // The details are initialized and the objects collection is touched through size() inside
        // the same gr.read callback as the reattach. The size() value itself is unused.
        List<SiteRecoveryAction> result = new ArrayList<>();
        gr.read(() -> {
            Job localJob = gr.reattach(job);
            for (SiteRecoveryAction action : localJob.getActions()) {
                gr.initialize(action.getDetails());
                action.getObjects().size();
                result.add(action);
            }
        });
        // Actions without a position sort last. List.sort is stable, so actions with equal
        // positions keep the order that getActions gave them.
        result.sort(Comparator.comparing(SiteRecoveryAction::getPosition, Comparator.nullsLast(Comparator.naturalOrder())));
        return result;
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // A fixed weight of 100, independent of the run context.
        return 100;
    }
}
