/*
 * Processes the job objects planned in ExecutionStepState. Each runnable object gets one task on a
 * fixed thread pool of at most four threads. Objects that are stopped, skipped or planned to fail
 * are finished at once, without a task. Each task asks the strategy for the object's workflow,
 * runs its main-run actions in order, cleans up the started ones and releases bandwidth. It then
 * either finishes the step or waits the retry interval and asks for the workflow again. Every
 * JobObjectRun is kept in the runs map, which stop uses to reach the action running now. postRun
 * uses the same map to give each object that got a workflow its post-run actions, plus a second
 * pass when the run has a FlashBootJobState. The main run returns only after every task has ended.
 */
package com.company.product.services.job.run.processing.action.job.runExecutionSteps;

import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.bandwidth.core.BandwidthAllocationService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.call.ReportStepProgressRequest;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.StepStateListener;
import com.company.product.services.job.run.jobRunner.reporting.StepTransportModeListener;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.action.job.flashBoot.FlashBootJobState;
import com.company.product.services.job.run.processing.action.job.runExecutionSteps.progress.ProgressCalculator;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.AllocateBandwidth;
import com.company.product.services.job.run.processing.action.jobObject.events.processing.JobObjectProcessingFailedEvent;
import com.company.product.services.job.run.processing.action.jobObject.events.processing.JobObjectProcessingStartedEvent;
import com.company.product.services.job.run.processing.action.jobObject.federated.FederatedBackupState;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.federated.FederatedErrorHandingService;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Runs the job objects of the job run through the job object strategy of the job's type and
 * hypervisor: the planned steps of CreateExecutionSteps are processed in their order, a few at a
 * time. For each job object the strategy's main-run actions run in order; a retryable failure runs
 * the object again after the retry interval, up to the retry count; then the cleanup of the
 * actions that ran. The step of each object ends SUCCEEDED, FAILED, STOPPED or SKIPPED. The post
 * run gives every processed job object its post-run actions; a flash boot's post run is also its
 * second pass over them, which discards the booted VMs.
 */
@Component(RunExecutionSteps.BEAN_NAME)
@Scope("prototype")
public class RunExecutionSteps extends AbstractJobAction implements SupportsMainRun, SupportsPostRun {

    public static final String BEAN_NAME = "RunExecutionSteps";

    /** job objects processed at the same time; the transporter load limits the rest */
    private static final int MAX_PARALLEL_JOB_OBJECTS = 4;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private JobExecutionStepService jobExecutionStepService;

    @Autowired
    private BandwidthAllocationService bandwidthAllocationService;

    @Autowired
    private EventRenderingService eventRenderingService;

    @Autowired
    private RunAsService runAsService;

    @Autowired
    private FederatedErrorHandingService federatedErrorHandingService;

    /** job object vid -> its run, kept for the post run */
    private final Map<String, JobObjectRun> runs = new ConcurrentHashMap<>();

    /**
     * The run of one job object: its context, its workflow and the action running now.
     */
    private static final class JobObjectRun {
        final JobObjectRunContext context;
        final ExecutionStepMetadata metadata;
        /**
         * Written by the worker thread and read later by postRun. It stays null when the strategy
         * never returned a workflow, and postRun then skips the object.
         */
        volatile GetJobObjectActionsResponse actions;
        /**
         * Set only while a main-run action runs; stop reads it from another thread to reach that
         * action.
         */
        volatile JobObjectAction currentAction;
        /**
         * Main-run, cleanup and post-run entries are all appended here, and the list is printed in
         * the object's final info message.
         */
        final List<JobObjectProcessingLogEntry> log = Collections.synchronizedList(new ArrayList<>());

        JobObjectRun(JobObjectRunContext context, ExecutionStepMetadata metadata) {
            this.context = context;
            this.metadata = metadata;
        }
    }

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        JobRunContext context = request.getContext();
        ExecutionStepState executionSteps = context.getActionState(ExecutionStepState.class);
        // Without planned steps there is nothing to process, so the action fails at once.
        if (executionSteps == null) {
            return RunJobActionResponse.failed("no execution steps were created");
        }
        try {
            Job job = gr.reattach(context.getJob());
            // The strategy is looked up by the job type and the hypervisor type, joined by an
            // underscore.
            JobObjectRunStrategy strategy = request.getJobObjectStrategyMap().get(job.getType() + "_" + job.getHvType());
            if (strategy == null) {
                return RunJobActionResponse.failed("no job object strategy for " + job.getType() + " / " + job.getHvType()).setCanRetry(false);
            }
            Map<String, ExecutionStepMetadata> steps;
            // The step map is copied under its own lock, so the loops below need no lock.
            synchronized (executionSteps.getJobObjectToStep()) {
                steps = new LinkedHashMap<>(executionSteps.getJobObjectToStep());
            }
            List<Map.Entry<String, ExecutionStepMetadata>> entries = new ArrayList<>(steps.entrySet());
            // List.sort is stable, so objects with equal priority keep their planned order. For
            // example, priorities 2, 0, 1 are submitted as 0, 1, 2, and the fixed pool starts
            // queued tasks in the order they were submitted.
            if (context.getActionState(TapeCartridgeExecutionOrderState.class) != null) {
                // a tape job's objects wait in the pool's threads for their turn: the threads take them in the tape order
                entries.sort(Comparator.comparingInt(entry -> entry.getValue().getPriority()));
            }
            // The calculator covers all steps, including those that never run; those are reported
            // at 10000, the full scale, so overall progress counts them as done.
            ProgressCalculator progressCalculator = new ProgressCalculator(steps.values());
            ProgressListener jobProgress = request.getJobRunListener() == null ? null : request.getJobRunListener().getProgressListener();

            boolean lockSourceExclusively = readBoolean("system.job.run.lock.source.vm");
            // A retry count of 0 means a failed object is never tried again.
            int maxRetryCount = readInteger("system.job.run.retry.count", 0);
            // The setting is in minutes. For example, 5 gives 300000 ms.
            long retryIntervalMs = TimeUnit.MINUTES.toMillis(readInteger("system.job.run.retry.interval", 0));
            JobOptions options = job.getJobOptions();
            boolean skipUnusedBlocks = options != null && options.getSkipUnusedBlocks() == JobOptions.SKIP_UNUSED_BLOCKS.ENABLED;
            boolean skipSwap = options != null && options.getSkipSwapFilesPartitions() == JobOptions.SKIP_SWAP_FILES_PARTITIONS.ENABLED;
            // The job info is taken on the calling thread and handed to each task, which sets it
            // before the object runs and resets it afterwards.
            EventJobInfo jobInfo = alerter.getJobInfo();

            // steps.size() counts every planned step, not only the runnable ones. For example, 10
            // steps give 4 threads, 2 steps give 2 threads, and 0 steps still give 1 thread.
            ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, Math.min(MAX_PARALLEL_JOB_OBJECTS, steps.size())));
            List<Future<?>> futures = new ArrayList<>();
            try {
                for (Map.Entry<String, ExecutionStepMetadata> entry : entries) {
                    String joVid = entry.getKey();
                    ExecutionStepMetadata metadata = entry.getValue();
                    JobExecutionStep step = jobExecutionStepService.getStep(metadata.getExecutionStepId());
                    // The stop is checked once per object, when it is submitted. An object already
                    // queued is not finished here; it sees the stop through its own context.
                    if (context.isStoppedOrScheduleEndTimeNotInLimits() || context.isInStoppedSourceVids(metadata.getSrcInfo().getVid())) {
                        finishStep(context, metadata, step, JobExecutionStep.STATE.STOPPED);
                        strategy.onProcessingSkipped(context, joVid, metadata.getSrcInfo(), JobExecutionStep.STATE.STOPPED);
                        continue;
                    }
                    if (metadata.getRunType() != ExecutionStepMetadata.RUN_TYPE.RUN) {
                        // SKIP becomes SKIPPED; any other non-RUN type becomes FAILED.
                        JobExecutionStep.STATE state = metadata.getRunType() == ExecutionStepMetadata.RUN_TYPE.SKIP
                                ? JobExecutionStep.STATE.SKIPPED : JobExecutionStep.STATE.FAILED;
                        finishStep(context, metadata, step, state);
                        strategy.onProcessingSkipped(context, joVid, metadata.getSrcInfo(), state);
                        progressCalculator.reportJobObjectProgress(metadata.getExecutionStepId(), 10000);
                        continue;
                    }
                    SourceObject sourceObject = InventoryUtils.get(gr, joVid);
                    JobObjectRunContext joContext = new JobObjectRunContext(context, sourceObject, metadata.getSrcInfo(), lockSourceExclusively,
                            skipSwap, maxRetryCount, step, metadata.getPriority(), skipUnusedBlocks);
                    JobObjectRun run = new JobObjectRun(joContext, metadata);
                    // The run is registered before it is submitted, so stop and postRun can reach
                    // it.
                    runs.put(joVid, run);
                    // The task runs under the account info of the job run context.
                    futures.add(executor.submit(() -> runAsService.runAsNoException(() -> {
                        alerter.setJobInfo(jobInfo);
                        try {
                            runJobObject(request, strategy, run, retryIntervalMs, progressCalculator, jobProgress);
                        } catch (Throwable t) {
                            // e.g. the strategy could not build the object's actions: the object failed
                            alerter.error(t);
                            // Anything thrown out of runJobObject finishes the object as FAILED
                            // with full progress, so its step does not stay RUNNING.
                            finishStep(context, metadata, step, JobExecutionStep.STATE.FAILED);
                            progressCalculator.reportJobObjectProgress(metadata.getExecutionStepId(), 10000);
                        } finally {
                            alerter.resetJobInfo();
                        }
                    }, context.getAccountInfo())));
                }
                for (Future<?> future : futures) {
                    // Waits for the tasks in submission order. An interrupt or an
                    // ExecutionException thrown here goes to the outer catch and fails the run.
                    future.get();
                }
            } finally {
                // Runs also when leaving by an exception, and then interrupts the tasks still
                // running. After the normal path every task has already ended.
                executor.shutdownNow();
            }
            // The run counts as stopped whenever the job context is stopped, even if some objects
            // succeeded.
            return context.isStopped() ? RunJobActionResponse.stopped() : RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    /**
     * Runs the main-run actions of one job object, with retries, then its cleanup.
     */
    private void runJobObject(RunJobActionRequest jobRequest, JobObjectRunStrategy strategy, JobObjectRun run, long retryIntervalMs,
            ProgressCalculator progressCalculator, ProgressListener jobProgress) {
        JobObjectRunContext context = run.context;
        JobRunContext jobRunContext = context.getParentContext();
        Job job = jobRunContext.getJob();
        Long stepId = run.metadata.getExecutionStepId();
        JobExecutionStep step = context.getJobExecutionStep();
        // Taken once, before the first try. The seconds in the failure event therefore count
        // across all tries, including the retry waits.
        DateTime started = DatetimeUtils.getCurrentDatetime();
        JobTypeDescriptor descriptor = describe(job);
        reportStep(step, JobExecutionStep.STATE.RUNNING, null, started);
        jobRunContext.getJobRunStatistics().reportJobObjectState(stepId, JobExecutionStep.STATE.RUNNING);
        alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobObjectProcessingStartedEvent(job, run.metadata.getSrcInfo(), descriptor, jobRunContext.getJobExecutionId()));

        // Progress runs from 0 to 10000. Each report updates the step and feeds the calculator,
        // whose combined value goes to the job's progress listener when there is one.
        ProgressListener progressListener = ProgressListener.createHighPrecision(0, 10000, progress -> {
            reportStep(step, null, progress, null);
            int overall = progressCalculator.reportJobObjectProgress(stepId, progress);
            if (jobProgress != null) {
                jobProgress.report(overall);
            }
        });
        progressListener.setParentStopListener(context::isStopped);
        StepStateListener stateListener = new StepStateListener() {
            @Override
            public void reportJobObjectState(JobExecutionStep.STATE state) {
                // Terminal states from the plugin are ignored here; finishStep reports the
                // terminal state once, at the end.
                if (!state.isTerminal()) {
                    reportStep(step, state, null, null);
                    jobRunContext.getJobRunStatistics().reportJobObjectState(stepId, state);
                }
            }

            @Override
            public boolean reportJobObjectLogicalStep(List<LogicalStepInfo> logicalStepsInfo) {
                // the plugin reports the steps it reached, the one it is in last
                if (logicalStepsInfo != null && !logicalStepsInfo.isEmpty()) {
                    jobExecutionStepService.updateLogicalStep(stepId, logicalStepsInfo.get(logicalStepsInfo.size() - 1).getName());
                }
                // The callback always returns true, whether or not any steps were reported.
                return true;
            }
        };
        JobObjectRunListener listener = new JobObjectRunListener(stepId, progressListener, stateListener, jobRunContext.getJobRunStatistics(),
                new StepTransportModeListener(step, jobExecutionStepService), jobExecutionStepService);
        RunJobObjectActionRequest request = new RunJobObjectActionRequest().setContext(context).setJobObjectRunListener(listener)
                .setJobRunListener(jobRequest.getJobRunListener());

        JobExecutionStep.STATE finalState;
        Object reason = null;
        // Each pass of the loop is one try. The workflow is fetched again on every try, so the
        // strategy can hand out a different one.
        while (true) {
            GetJobObjectActionsResponse actions = strategy.getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE.RUN, context.getSourceObject(), jobRunContext);
            run.actions = actions;
            // This branch needs both an empty action list and a default result. An empty list
            // without a default result goes through runMainActions, which succeeds at once.
            if (actions.getMainRunActions().isEmpty() && actions.getDefaultActionResult() != null) {
                // A workflow without actions (e.g. a discarded flash boot) ends with the result the
                // strategy gave it.
                JobObjectRunStrategy.ACTION_RESULT result = actions.getDefaultActionResult();
                if (result == JobObjectRunStrategy.ACTION_RESULT.OK) {
                    finalState = JobExecutionStep.STATE.SUCCEEDED;
                } else if (result == JobObjectRunStrategy.ACTION_RESULT.SKIPPED || result == JobObjectRunStrategy.ACTION_RESULT.SKIP_RUN) {
                    finalState = JobExecutionStep.STATE.SKIPPED;
                } else if (result == JobObjectRunStrategy.ACTION_RESULT.STOPPED) {
                    finalState = JobExecutionStep.STATE.STOPPED;
                } else {
                    finalState = JobExecutionStep.STATE.FAILED;
                }
                break;
            }
            List<SupportsMainJoRun> startedActions = new ArrayList<>();
            RunJobObjectActionResponse response = runMainActions(strategy, run, request, actions.getMainRunActions(), startedActions);
            // Cleanup runs after every try, before the result is looked at.
            runCleanup(run, request, actions, startedActions);
            // Bandwidth is released after each try, so a retry wait does not hold it.
            AllocateBandwidth.release(context, bandwidthAllocationService, alerter);
            if (response.isOk() || response.getResult() == JobObjectRunStrategy.ACTION_RESULT.SKIPPED) {
                finalState = JobExecutionStep.STATE.SUCCEEDED;
                break;
            }
            if (response.getResult() == JobObjectRunStrategy.ACTION_RESULT.SKIP_RUN) {
                finalState = JobExecutionStep.STATE.SKIPPED;
                reason = response.getReason();
                break;
            }
            // Either the response or the object's context can turn the ending into STOPPED; a stop
            // takes precedence over a failure.
            if (response.isStopped() || context.isStopped()) {
                finalState = JobExecutionStep.STATE.STOPPED;
                break;
            }
            reason = response.getReason();
            // a failure of the federated repository's member the backup went to: the next try selects another member
            FederatedBackupState federated = context.getActionState(FederatedBackupState.class);
            // Another member is tried only when one remains and the failure concerns the target
            // repository. That is known either from the response's flag or from the plugin event
            // id of the failure.
            boolean otherMember = federated != null && federated.hasAvailableMemberRemain() && (response.isRelatedToTargetRepository()
                    || response.getPluginEventId() != null && federatedErrorHandingService.isErrorRelatedToTargetRepository(response.getPluginEventId()));
            if (federated != null) {
                // Also set to false, which clears the choice made by an earlier try.
                federated.setRetryToSelectOtherTargetRepository(otherMember);
            }
            // A failure marked not retryable is still retried when another federated member can be
            // tried, but only within the count. For example, with a maximum of 3, retry counts 0,
            // 1 and 2 allow a new try and 3 ends the object as FAILED.
            boolean willRetry = (response.getCanRetry() || otherMember) && context.getRetryCount() < context.getMaxRetryCount();
            int seconds = Seconds.secondsBetween(started, DatetimeUtils.getCurrentDatetime()).getSeconds();
            Identifiable sourceItem = InventoryUtils.get(gr, run.metadata.getSrcInfo().getVid());
            // The failure event is raised only when the source item is still found in the
            // inventory.
            if (sourceItem != null) {
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new JobObjectProcessingFailedEvent(job, sourceItem, reason, seconds, willRetry,
                        retryIntervalMs, descriptor, jobRunContext.getJobExecutionId()));
            }
            if (!willRetry) {
                finalState = JobExecutionStep.STATE.FAILED;
                break;
            }
            context.increaseRetryCount();
            // The wait is split into slices of at most one second, so a stop is noticed quickly.
            // For example, 2500 ms sleeps 1000, 1000 and then 500 ms. An interval of 0 does not
            // wait at all.
            long waited = 0;
            while (waited < retryIntervalMs && !context.isStopped()) {
                Utils.sleepPeacefully(Math.min(1000L, retryIntervalMs - waited));
                waited += 1000L;
            }
            // A stop during the wait ends the object without another try.
            if (context.isStopped()) {
                finalState = JobExecutionStep.STATE.STOPPED;
                break;
            }
        }
        if (finalState == JobExecutionStep.STATE.SUCCEEDED) {
            // Only a success moves the object's own progress to full; every ending still gives the
            // calculator 10000.
            progressListener.report(10000);
        }
        finishStep(jobRunContext, run.metadata, step, finalState);
        progressCalculator.reportJobObjectProgress(stepId, 10000);
        alerter.info("job object " + run.metadata.getSrcInfo().getName() + " ended " + finalState + (reason == null ? "" : ": " + reason)
                + ", actions: " + run.log);
    }

    private RunJobObjectActionResponse runMainActions(JobObjectRunStrategy strategy, JobObjectRun run, RunJobObjectActionRequest request,
            List<SupportsMainJoRun> actions, List<SupportsMainJoRun> started) {
        Job.TYPE jobType = run.context.getJob().getType();
        // The retry count is handed to getStartLogicalStep, so an action can report a different
        // logical step on a retry.
        int counter = run.context.getRetryCount();
        for (SupportsMainJoRun action : actions) {
            // After a stop, the remaining actions are not started and are not in started, so their
            // cleanup runs only when its mode is ALWAYS.
            if (run.context.isStopped()) {
                return RunJobObjectActionResponse.stopped();
            }
            if (action instanceof AbstractJobObjectAction abstractAction) {
                abstractAction.setParentStopListener(run.context::isStopped);
            }
            run.currentAction = action;
            // The action is added before it runs, so one that fails or throws is still cleaned up.
            started.add(action);
            String name = CommonUtils.resolveClass(action).getSimpleName();
            DateTime start = DatetimeUtils.getCurrentDatetime();
            if (action.getStartLogicalStep(counter, jobType) != null) {
                alerter.info(run.metadata.getSrcInfo().getName() + ": " + action.getStartLogicalStep(counter, jobType));
                jobExecutionStepService.updateLogicalStep(run.metadata.getExecutionStepId(), action.getStartLogicalStep(counter, jobType).name());
            }
            RunJobObjectActionResponse response;
            while (true) {
                try {
                    response = action.run(request);
                } catch (Throwable t) {
                    alerter.error(t);
                    // An action that throws is treated as a retryable failure.
                    response = RunJobObjectActionResponse.failed(t).setCanRetry(true);
                }
                // A WAITING result is polled again every 5 seconds, as long as the strategy asks
                // for it and the object is not stopped. A null answer from the strategy counts as
                // no.
                if (response.getResult() == JobObjectRunStrategy.ACTION_RESULT.WAITING && Boolean.TRUE.equals(strategy.shouldRetryOnWaitingResponse(run.context))
                        && !run.context.isStopped()) {
                    Utils.sleepPeacefully(5000L);
                    continue;
                }
                break;
            }
            // Cleared so that a later stop no longer reaches an action that has finished.
            run.currentAction = null;
            int seconds = Seconds.secondsBetween(start, DatetimeUtils.getCurrentDatetime()).getSeconds();
            run.log.add(new JobObjectProcessingLogEntry(name, JobObjectProcessingLogEntry.TYPE.MAIN_RUN, response.getResult(), seconds));
            // The finish logical step is recorded for OK only, not for SKIPPED.
            if (response.isOk() && action.getFinishLogicalStep(jobType) != null) {
                jobExecutionStepService.updateLogicalStep(run.metadata.getExecutionStepId(), action.getFinishLogicalStep(jobType).name());
            }
            // OK and SKIPPED go on to the next action. A WAITING result that is no longer polled
            // becomes a retryable failure, with the action's reason or "<name> is waiting". Any
            // other result ends the main run with that response.
            switch (response.getResult()) {
                case OK:
                case SKIPPED:
                    break;
                case SKIP_RUN:
                    return response;
                case WAITING:
                    return RunJobObjectActionResponse.failed(response.getReason() == null ? name + " is waiting" : String.valueOf(response.getReason()))
                            .setCanRetry(true);
                default:
                    return response;
            }
        }
        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Cleans up after the main run, in reverse order: actions whose main run started, and actions
     * that always clean up.
     */
    private void runCleanup(JobObjectRun run, RunJobObjectActionRequest request, GetJobObjectActionsResponse actions, List<SupportsMainJoRun> started) {
        // The list is copied before reversing, so the strategy's own list is left unchanged. For
        // example, A, B, C are cleaned up as C, B, A.
        List<SupportsMainJoRun> mainActions = new ArrayList<>(actions.getMainRunActions());
        Collections.reverse(mainActions);
        for (SupportsMainJoRun action : mainActions) {
            if (!(action instanceof SupportsCleanupJoRun cleanup)) {
                continue;
            }
            // For example, if a stop came before B, only A had started: A is cleaned up, while B
            // and C are cleaned up only if their mode is ALWAYS.
            if (!started.contains(action) && cleanup.getCleanupMode() != SupportsCleanupJoRun.MODE.ALWAYS) {
                continue;
            }
            DateTime start = DatetimeUtils.getCurrentDatetime();
            RunJobObjectActionResponse response;
            try {
                response = cleanup.runCleanupAfterMainRun(request);
            } catch (Throwable t) {
                // A failing cleanup is logged and the remaining cleanups still run.
                alerter.error(t);
                response = RunJobObjectActionResponse.failed(t);
            }
            run.log.add(new JobObjectProcessingLogEntry(CommonUtils.resolveClass(action).getSimpleName(), JobObjectProcessingLogEntry.TYPE.CLEANUP_RUN,
                    response.getResult(), Seconds.secondsBetween(start, DatetimeUtils.getCurrentDatetime()).getSeconds()));
        }
    }

    /**
     * Gives every processed job object its post-run actions. The post run of a flash boot is its second pass over the
     * job objects: each then also runs the actions its strategy gives it for the flash boot state (see runFlashBootPass).
     */
    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        JobRunContext context = request.getContext();
        JobObjectRunStrategy strategy = request.getJobObjectStrategyMap().get(context.getJob().getType() + "_" + context.getJob().getHvType());
        // Objects are handled one after another on the calling thread. Runs whose workflow is
        // still null are skipped.
        for (JobObjectRun run : runs.values()) {
            GetJobObjectActionsResponse actions = run.actions;
            if (actions == null) {
                continue;
            }
            // The listener reports neither state nor transport mode; only the statistics and the
            // execution step service get updates.
            RunJobObjectActionRequest joRequest = new RunJobObjectActionRequest().setContext(run.context)
                    .setJobObjectRunListener(new JobObjectRunListener(run.metadata.getExecutionStepId(), ProgressListener.createHighPrecision(null),
                            null, run.context.getParentContext().getJobRunStatistics(), null, jobExecutionStepService))
                    .setJobRunListener(request.getJobRunListener());
            runPostActions(run, joRequest, actions);
            // The flash boot pass comes after each object's post-run actions.
            if (context.getActionState(FlashBootJobState.class) != null) {
                runFlashBootPass(strategy, run, joRequest);
            }
        }
        // The post run always succeeds; failures of single actions are only logged.
        return RunJobActionResponse.succeeded();
    }

    private void runPostActions(JobObjectRun run, RunJobObjectActionRequest joRequest, GetJobObjectActionsResponse actions) {
        for (SupportsPostJoRun action : actions.getPostRunActions()) {
            DateTime start = DatetimeUtils.getCurrentDatetime();
            RunJobObjectActionResponse response;
            try {
                // A failing post action is logged, and the next one still runs.
                response = action.postRun(joRequest);
            } catch (Throwable t) {
                alerter.error(t);
                response = RunJobObjectActionResponse.failed(t);
            }
            run.log.add(new JobObjectProcessingLogEntry(CommonUtils.resolveClass(action).getSimpleName(), JobObjectProcessingLogEntry.TYPE.POST_RUN,
                    response.getResult(), Seconds.secondsBetween(start, DatetimeUtils.getCurrentDatetime()).getSeconds()));
        }
    }

    /**
     * The second pass of a flash boot over one job object: the strategy gives the object the actions of the flash boot
     * state the post run set (DISCARDING: the discard of its booted VM; none when the object failed or is discarded
     * already). They run, with their cleanup and post run, also when the run was stopped.
     */
    private void runFlashBootPass(JobObjectRunStrategy strategy, JobObjectRun run, RunJobObjectActionRequest joRequest) {
        try {
            // The workflow is asked for again inside a read closure with the source object
            // reattached, so the strategy sees the current state of the object.
            GetJobObjectActionsResponse actions = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    return (T) strategy.getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE.RUN, gr.reattach(run.context.getSourceObject()),
                            run.context.getParentContext());
                }
            });
            List<SupportsMainJoRun> started = new ArrayList<>();
            // Unlike runMainActions, this pass does not check for a stop between actions.
            for (SupportsMainJoRun action : actions.getMainRunActions()) {
                started.add(action);
                DateTime start = DatetimeUtils.getCurrentDatetime();
                RunJobObjectActionResponse response;
                try {
                    response = action.run(joRequest);
                } catch (Throwable t) {
                    alerter.error(t);
                    response = RunJobObjectActionResponse.failed(t);
                }
                run.log.add(new JobObjectProcessingLogEntry(CommonUtils.resolveClass(action).getSimpleName(), JobObjectProcessingLogEntry.TYPE.MAIN_RUN,
                        response.getResult(), Seconds.secondsBetween(start, DatetimeUtils.getCurrentDatetime()).getSeconds()));
                // The pass stops at the first result that is neither OK nor SKIPPED. The failing
                // action is already in started, so it is cleaned up too.
                if (!response.isOk() && response.getResult() != JobObjectRunStrategy.ACTION_RESULT.SKIPPED) {
                    break;
                }
            }
            runCleanup(run, joRequest, actions, started);
            runPostActions(run, joRequest, actions);
        } catch (Throwable t) {
            // An exception here is logged and ends the pass for this object only; the other
            // objects still get theirs.
            alerter.error(t);
        }
        alerter.info("job object " + run.metadata.getSrcInfo().getName() + " after the post run, actions: " + run.log);
    }

    /**
     * A stop of the whole run or of some source objects reaches the actions running for them.
     */
    @Override
    public void stop(JobRunTask.STOP_TYPE stopType, Collection<String> sourceVids) {
        for (JobObjectRun run : runs.values()) {
            // A SPECIFIC stop reaches only runs whose source vid is listed, and none at all when
            // the list is null. Every other stop type reaches all runs.
            if (stopType == JobRunTask.STOP_TYPE.SPECIFIC && (sourceVids == null || !sourceVids.contains(run.metadata.getSrcInfo().getVid()))) {
                continue;
            }
            // Only an action that is an AbstractJobObjectAction receives the stop. Between two
            // actions currentAction is null, and nothing is called.
            if (run.currentAction instanceof AbstractJobObjectAction action) {
                action.stop(stopType);
            }
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // This action's weight is 100 in the main run, against 5 in the post run.
        return 100;
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 5;
    }

    private void finishStep(JobRunContext context, ExecutionStepMetadata metadata, JobExecutionStep step, JobExecutionStep.STATE state) {
        reportStep(step, state, null, null);
        context.getJobRunStatistics().reportJobObjectState(metadata.getExecutionStepId(), state);
    }

    private void reportStep(JobExecutionStep step, JobExecutionStep.STATE state, Integer progress, DateTime started) {
        // Without a step nothing is reported here, but finishStep still updates the run
        // statistics.
        if (step == null) {
            return;
        }
        try {
            // Callers pass null for the fields they do not report at this moment.
            jobExecutionStepService.reportStepProgress(new ReportStepProgressRequest().setJobExecutionStep(step).setState(state)
                    .setProgress(progress).setStarted(started));
        } catch (Throwable t) {
            // Reporting failures are logged and never thrown, so reporting cannot fail a job
            // object.
            alerter.error(t);
        }
    }

    private JobTypeDescriptor describe(Job job) {
        // The action's activity is used when it is set; otherwise the activity is derived from the
        // job type and the target storage type.
        return eventRenderingService.describe(activity != null ? activity : JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()), job.getHvType());
    }

    private boolean readBoolean(String name) {
        try {
            // A null value or a failure to read the setting counts as false.
            return Boolean.TRUE.equals(settingsService.getBooleanValue(name, false));
        } catch (Throwable t) {
            return false;
        }
    }

    private int readInteger(String name, int defaultValue) {
        try {
            Integer value = settingsService.getIntegerValue(name, defaultValue);
            // A null value or a failure to read the setting falls back to the given default.
            return value == null ? defaultValue : value;
        } catch (Throwable t) {
            return defaultValue;
        }
    }
}
