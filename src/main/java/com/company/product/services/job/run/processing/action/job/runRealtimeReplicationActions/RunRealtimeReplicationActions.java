/*
 * Runs the realtime replication action of a job. For each job object in the execution step plan,
 * it either records a skipped or failed step, or it builds a run context, picks a starting
 * replication state and starts a runner thread for that object. Each runner is stored in
 * runnerInfo and counted in runnerThreadManager under LOCK before it starts. stop() takes the same
 * lock to stop progress listeners and wake sleeping runners, so registering and stopping cannot
 * interleave. Runner progress flows through the listeners built in createJobObjectRunActionRequest
 * into reportStepProgress, which feeds the step service, the progress calculator and the run
 * statistics. execute blocks until the counted runners finish, unless the job was stopped.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions;

import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.api.plugin.features.realtime.replication.call.GetSessionStatusResponse;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.call.ReportStepDataCopyProgressRequest;
import com.company.product.services.job.executionStep.call.ReportStepProgressRequest;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.jobRunner.reporting.StepRuntimeInfo;
import com.company.product.services.job.run.jobRunner.reporting.StepStateListener;
import com.company.product.services.job.run.jobRunner.reporting.StepTransportModeListener;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.runExecutionSteps.progress.ProgressCalculator;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.action.jobObject.events.processing.JobObjectProcessingStartedEvent;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.utils.RunnerThreadManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each bean lookup its own instance, so the runner map, counter and
 * statistics below belong to one action object; execute also resets them on entry.
 */
@Component(RunRealtimeReplicationActions.BEAN_NAME)
@Scope(value = "prototype")
public class RunRealtimeReplicationActions extends AbstractJobAction implements SupportsMainRun {

    public static final String BEAN_NAME = "RunRealtimeReplicationActions";
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    private BeanFactory beanFactory;
    @Autowired
    private JobExecutionStepService jobExecutionStepService;
    @Autowired
    private EventRenderingService eventRenderingService;
    /**
     * Guards runnerInfo and runnerThreadManager between execute, which registers and clears
     * runners, and stop(), so a stop sees either no runner for an object or a fully registered
     * one.
     */
    private final Object LOCK = new Object();

    @Autowired
    private RealtimeReplicationJobService realtimeReplicationJobService;

    /**
     * Always MAIN_RUN here; it selects which fields reportStepProgress sends and how isStopped
     * decides.
     */
    private final RUN_MODE runMode = RUN_MODE.MAIN_RUN;
    /**
     * Counts registered runners that are not yet done. execute increments it before starting each
     * runner, and each runner item receives it so the runner can remove itself; waitForRunners
     * blocks on that count.
     */
    private final RunnerThreadManager runnerThreadManager = new RunnerThreadManager();
    //maps jobObject with all the data captured during it's Run Action
    private final Map<String, RealtimeReplicationJoRunnerInfo> runnerInfo = new HashMap<>(20);
    /**
     * Taken from the job run context on each execute and used by every listener built in
     * createJobObjectRunActionRequest.
     */
    private JobRunStatistics jobRunStatistics;
    //progress of all step is reported with jobExecutionStepService, we just collect info for the job here
    private ProgressCalculator progressCalculator;
    private enum RUN_MODE {MAIN_RUN, POST_RUN}

    @Override
    public RunJobActionResponse run(final RunJobActionRequest request) {
        // Work is synchronous: this returns only after the started runners finish or the job is
        // found stopped.
        return execute(request);
    }

    private RunJobActionResponse execute(final RunJobActionRequest request) {

        JobRunContext jobRunContext = request.getContext();
        ExecutionStepState executionSteps = jobRunContext.getActionState(ExecutionStepState.class);
        Map<String, ExecutionStepMetadata> jobObjectToSteps = executionSteps.getJobObjectToStep();
        ProgressListener progressListener = request.getJobRunListener().getProgressListener();
        EventJobInfo parentJobInfo = alerter.getJobInfo();
        // Clearing under LOCK means a stop() arriving now sees no runners left from an earlier
        // execute on this instance.
        synchronized (LOCK) {
            runnerInfo.clear();
            runnerThreadManager.resetRunner();
        }
        jobRunStatistics = jobRunContext.getJobRunStatistics();
        progressCalculator = new ProgressCalculator(jobObjectToSteps.values());

        try {
            Job job = gr.reattach(jobRunContext.getJob());
            // Only the first value is read. Boolean.parseBoolean turns anything but a
            // case-insensitive "true" into false, and an empty list throws
            // IndexOutOfBoundsException, which the catch below does not handle.
            List<String> settings = settingsService.getValues("system.job.run.lock.source.vm");
            boolean lockSourceExclusively = Boolean.parseBoolean(settings.get(0));
            for (String soVid : jobObjectToSteps.keySet()) {
                // Checked once per job object, so objects after the stop point get no step update
                // at all.
                if (isStopped(jobRunContext))
                    break;

                ExecutionStepMetadata stepMetadata = jobObjectToSteps.get(soVid);
                // Non-RUN steps only get their final state. The default branch throws, and since
                // only SettingServiceException is caught below, that exception leaves execute
                // after the finally block has run.
                if (stepMetadata.getRunType() != ExecutionStepMetadata.RUN_TYPE.RUN) {
                    JobExecutionStep.STATE newStepState;
                    switch (stepMetadata.getRunType()) {
                        case SKIP:
                            newStepState = JobExecutionStep.STATE.SKIPPED;
                            break;
                        case FAIL:
                            newStepState = JobExecutionStep.STATE.FAILED;
                            break;
                        default:
                            throw new FeatureNotSupportedException("unsupported run type: " + stepMetadata.getRunType());
                    }
                    JobExecutionStep step = gr.get(JobExecutionStep.class, stepMetadata.getExecutionStepId());
                    ReportStepProgressRequest requestReportStepProgress = new ReportStepProgressRequest().setJobExecutionStep(step).setState(newStepState);
                    jobExecutionStepService.reportStepProgress(requestReportStepProgress);
                } else {
                    SourceObject sourceObject = InventoryUtils.get(gr, soVid);
                    SourceObjectInfo sourceObjectInfo = stepMetadata.getSrcInfo();
                    // May be null if loading failed; reportStepProgress then ignores every report
                    // for it.
                    JobExecutionStep jobExecutionStep = getJobExecutionStep(stepMetadata.getExecutionStepId());
                    JobOptions jobOptions = gr.reattach(job.getJobOptions());
                    boolean isSkipUnusedBlocks = JobOptions.SKIP_UNUSED_BLOCKS.ENABLED.equals(jobOptions.getSkipUnusedBlocks());
                    // lockSourceExclusively is the same for every object, because the setting is
                    // read once before the loop.
                    JobObjectRunContext jobObjectRunContext = new JobObjectRunContext(jobRunContext,
                            sourceObject,
                            sourceObjectInfo,
                            lockSourceExclusively,
                            0, jobExecutionStep, isSkipUnusedBlocks);

                    int progress = 0;
                    // Marks the step RUNNING at 0 before any checks; because writeDataCopyInfo is
                    // true, this also saves the step's initial data copy figures.
                    reportStepProgress(jobExecutionStep, JobExecutionStep.STATE.RUNNING, progress, null, true);
                    JobTypeDescriptor descriptor = eventRenderingService.describe(activity, job.getHvType(), sourceObject.getSourceVid());
                    alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobObjectProcessingStartedEvent(job, sourceObjectInfo, descriptor, jobRunContext.getJobExecutionId()));
                    try {
                        String tenantUuid = MultitenancyInfoService.getTenantIdentifier();
                        final RunnerThreadManager localRunnerThreadManager = runnerThreadManager;
                        alerter.l7info("services.jobrunner.job.action.jo.preparing", stepMetadata.getSrcInfo().getName());
                        RealtimeReplicationJoRunnerInfo jobRunnerInfo;
                        // The runner is used as a thread: it is started below, and the catch
                        // checks its state against Thread.State.NEW.
                        final RealtimeReplicationRunner runner = (RealtimeReplicationRunner) beanFactory.getBean("RealtimeReplicationRunner");
                        // The job-wide progress listener kept here is the one stop() later stops
                        // for this object.
                        jobRunnerInfo = new RealtimeReplicationJoRunnerInfo().setThread(runner).setStepMetadata(stepMetadata).setCurrentProgressListener(progressListener);
                        // Runner progress is mapped onto the range 0 to 100 of this step by the
                        // listener built in createJobObjectRunActionRequest.
                        final RunJobObjectActionRequest runJobObjectActionRequest = createJobObjectRunActionRequest(stepMetadata,
                                jobObjectRunContext,
                                jobRunContext.getJobRunStatistics(),
                                jobExecutionStep, progress, 100, true);
                        // Checking the stop flag and registering under the lock that stop() uses
                        // means a runner is either never counted or visible to stop(). The break
                        // leaves the whole for loop, not only this try.
                        synchronized (LOCK) {
                            if (isStopped(jobRunContext)) {
                                break;
                            } else {
                                runnerInfo.put(soVid, jobRunnerInfo);
                                runnerThreadManager.addRunner();
                            }
                        }

                        JobExecution jobExecution = gr.get(JobExecution.class, request.getContext().getJobExecutionId());
                        // Start state for a fresh run with a usable VM; the checks below may
                        // replace it.
                        RunRealtimeReplicationItem.STATE localState = RunRealtimeReplicationItem.STATE.CHECK_REPLICA;

                        // A null VM from the IO filter check does not skip the runner; it only
                        // makes the runner start in FAILED.
                        VirtualMachine sourceVm = realtimeReplicationJobService.checkIoFilter(sourceObject, runJobObjectActionRequest.getContext().getSrcInfo());

                        if(sourceVm == null) {
                            localState = RunRealtimeReplicationItem.STATE.FAILED;
                        } else if(jobExecution.getIsResume()) {
                            JobObject jobObject = (JobObject) sourceObject;
                            if (jobObject.getRealtimeSessionId() != null && !jobObject.getRealtimeSessionId().isEmpty()) {
                                VirtualMachine sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
                                GetSessionStatusResponse response = realtimeReplicationJobService.getSessionStatus(jobObject, sourceItem, request.getJobRunListener().getProgressListener());
                                if (response.isSuccessful()) {
                                    localState = RunRealtimeReplicationItem.STATE.REAL_TIME_REPLICATION;
                                }
                                else {
                                    localState = RunRealtimeReplicationItem.STATE.FAILED;
                                }
                            } else {
                                localState = RunRealtimeReplicationItem.STATE.FAILED;
                            }
                        }
                        // An effectively final copy is needed because the anonymous closure cannot
                        // capture localState, which is reassigned above.
                        RunRealtimeReplicationItem.STATE finalLocalState = localState;
                        // runAsSystem(tenantUuid) runs the block with system rights for the tenant
                        // read on this thread above; the item is built and the runner started
                        // inside it.
                        new RunAsClosure() {
                            @Override
                            public <T> T execute() throws Exception {
                                RunRealtimeReplicationItem runRealtimeReplicationItem = new RunRealtimeReplicationItem()
                                        .setExecutionStepMetadata(stepMetadata)
                                        .setJobObjectRunContext(jobObjectRunContext)
                                        .setRunnerThreadManager(localRunnerThreadManager)
                                        .setRunJobActionRequest(request)
                                        .setState(finalLocalState)
                                        .setRunJobObjectActionRequest(runJobObjectActionRequest);
                                runner.setRunRealtimeReplicationItem(runRealtimeReplicationItem);
                                runner.setJobInfo(parentJobInfo);
                                // From here on, execute only waits on the counter; later state
                                // changes for this object happen in the runner.
                                runner.start();
                                return null;
                            }
                        }.runAsSystem(tenantUuid);
                    } catch (Throwable throwable) {
                        alerter.error(throwable);
                        // A runner counted above but never started would not remove itself, so
                        // waitForRunners in the finally block would never return.
                        synchronized (LOCK) {
                            // A null entry means the failure came before registration, so nothing
                            // was counted. A runner past NEW has started and handles its own
                            // count, so only the never-started case is undone here.
                            RealtimeReplicationJoRunnerInfo counted = runnerInfo.get(soVid);
                            if (counted != null && counted.getThread().getState() == Thread.State.NEW) {
                                runnerThreadManager.removeRunner();
                            }
                        }
                        // No runner ends this step, so it is failed here instead of staying RUNNING.
                        reportStepProgress(jobExecutionStep, JobExecutionStep.STATE.FAILED);
                    }
                }
            }
        } catch (SettingServiceException e) {
            // A settings failure is logged, not rethrown, so execute still returns success.
            alerter.error(e);
        } finally {
            // wait for the started runners, or drop them when the job was stopped
            if (!isStopped(jobRunContext)) {
                // Blocks until each counted runner has removed itself from the manager.
                runnerThreadManager.waitForRunners();
            } else {
                if(isStopped(jobRunContext)){
                    // Records the stop on the job execution; the runners are then forgotten and
                    // the counter reset without waiting for them.
                    realtimeReplicationJobService.updateStoppedByUserIdInJobExecution(request);
                }
                synchronized (LOCK) {
                    runnerInfo.clear();
                    runnerThreadManager.resetRunner();
                }
            }
        }
        //currently this method never fails
        return RunJobActionResponse.succeeded();
    }

    /**
     * Builds the per-object request whose listener links runner callbacks to this action.
     * High-precision progress between progress and maxProgress goes to reportStepProgress along
     * with writeDataCopyInfo. Non-terminal states are reported as step states, and logical step
     * reports are declined by returning false. Example: with 0 and 100, a reported 37 reaches
     * reportStepProgress as 37 and is sent as 3700.
     */
    private RunJobObjectActionRequest createJobObjectRunActionRequest(ExecutionStepMetadata stepMetadata,
                                                                      JobObjectRunContext jobObjectRunContext,
                                                                      JobRunStatistics jobRunStatistics,
                                                                      final JobExecutionStep jobExecutionStep,
                                                                      int progress,
                                                                      int maxProgress,
                                                                      boolean writeDataCopyInfo) {
        ProgressListener progressListener = ProgressListener.createHighPrecision(progress, maxProgress, reported -> {
            reportStepProgress(jobExecutionStep, reported, writeDataCopyInfo);
        });
        StepStateListener stepStateListener = new StepStateListener() {
            public void reportJobObjectState(JobExecutionStep.STATE state) {
                // States whose isTerminal() is true are dropped here and never reach
                // reportStepProgress.
                if (!state.isTerminal()) reportStepProgress(jobExecutionStep, state);
            }

            public boolean reportJobObjectLogicalStep(List<LogicalStepInfo> logicalStepsInfo) {
                return false;
            }
        };
        StepTransportModeListener stepTransportModeListener = new StepTransportModeListener(jobExecutionStep, jobExecutionStepService);
        return new RunJobObjectActionRequest()
                .setContext(jobObjectRunContext)
                .setJobObjectRunListener(new JobObjectRunListener(stepMetadata.getExecutionStepId(), progressListener, stepStateListener, this.jobRunStatistics, stepTransportModeListener, jobExecutionStepService));
    }

    /**
     * State-only report with no progress or data copy info, as used when a step is failed in
     * execute.
     */
    private void reportStepProgress(JobExecutionStep step, JobExecutionStep.STATE state) {
        reportStepProgress(step, state, null, null, false);
    }

    /**
     * Progress-only report, used by the high-precision listener.
     */
    private void reportStepProgress(JobExecutionStep step, Integer progress, boolean writeDataCopyInfo) {
        reportStepProgress(step, null, progress, null, writeDataCopyInfo);
    }

    /**
     * Sends one update to the step service, then mirrors it locally: progress goes to the progress
     * calculator, and in MAIN_RUN the state goes to the run statistics and the data copy figures
     * to the step service. A failing step service call is logged, and the local updates still
     * happen.
     */
    private void reportStepProgress(JobExecutionStep step, @N JobExecutionStep.STATE state, @N Integer progress, @N DateTime started, boolean writeDataCopyInfo) {
        // A step that failed to load, for which getJobExecutionStep returned null, gets no report
        // of any kind.
        if (step == null) return;

        // Progress is scaled by 100 before it is sent and before the calculator sees it, so 37
        // becomes 3700; null stays null.
        if (progress != null) progress = progress * 100;
        try {
            final ReportStepProgressRequest stepRequest;
            // MAIN_RUN sends progress, start time and state; POST_RUN sends only progress.
            switch (runMode) {
                case MAIN_RUN:
                    stepRequest = new ReportStepProgressRequest()
                            .setJobExecutionStep(step)
                            .setProgress(progress)
                            .setStarted(started)
                            .setState(state);
                    break;
                case POST_RUN:
                    stepRequest = new ReportStepProgressRequest()
                            .setJobExecutionStep(step)
                            .setProgress(progress);
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported run mode: " + runMode);
            }
            jobExecutionStepService.reportStepProgress(stepRequest);
        } catch (Throwable t) {
            alerter.error(t);
        }
        if (progress != null) {
            progressCalculator.reportJobObjectProgress(step.getId(), progress);
        }
        if (state != null && runMode == RUN_MODE.MAIN_RUN) {
            jobRunStatistics.reportJobObjectState(step.getId(), state);
        }
        if (Boolean.TRUE.equals(writeDataCopyInfo) && runMode == RUN_MODE.MAIN_RUN) saveDataCopyInfo(step);
    }

    /**
     * Copies the step's speed, total and last-retry data amounts (compressed and uncompressed),
     * duration and bandwidth limit from the run statistics into a data copy report. Unlike the
     * step progress call, an exception here is not caught and reaches the caller of
     * reportStepProgress.
     */
    private void saveDataCopyInfo(JobExecutionStep jobExecutionStep) {
        StepRuntimeInfo stepRuntimeInfo = jobRunStatistics.getStepRuntimeInfo(jobExecutionStep.getId());
        ReportStepDataCopyProgressRequest request = new ReportStepDataCopyProgressRequest()
                .setJobExecutionStep(jobExecutionStep)
                .setSpeed(stepRuntimeInfo.getCurrentSpeed())
                .setDataTransferredUncompressed(stepRuntimeInfo.getTotalDataCopiedUncompressed())
                .setDataTransferred(stepRuntimeInfo.getTotalDataCopied())
                .setDataTransferredUncompressedLastRetry(stepRuntimeInfo.getTotalDataCopiedUncompressedLastRetry())
                .setDataTransferredLastRetry(stepRuntimeInfo.getTotalDataCopiedLastRetry())
                .setDuration(stepRuntimeInfo.getCurrentDataCopyDuration())
                .setBandwidthLimit(stepRuntimeInfo.getBandwidthLimit());
        jobExecutionStepService.reportStepDataCopyProgress(request);
    }

    /**
     * Logs and returns null if loading fails, so callers must accept a null step.
     */
    private JobExecutionStep getJobExecutionStep(Long jobExecutionStepId) {
        try {
            return gr.get(JobExecutionStep.class, jobExecutionStepId);
        } catch (Exception e) {
            alerter.error(e);
        }
        return null;
    }

    /**
     * For SPECIFIC, only runners whose source vid is in sourceVids are touched; every other stop
     * type affects all registered runners. Each selected runner has its stored progress listener
     * stopped, and any thread waiting on its sleep lock is woken.
     */
    @Override
    public void stop(JobRunTask.STOP_TYPE stopType, Collection<String> sourceVids) {
        if (runMode != RUN_MODE.MAIN_RUN) return;
        synchronized (LOCK) {
            final Collection<RealtimeReplicationJoRunnerInfo> runners = runnerInfo.values();
            for (RealtimeReplicationJoRunnerInfo runnerInfo : runners) {
                if (stopType == JobRunTask.STOP_TYPE.SPECIFIC) {
                    String sourceVid = runnerInfo.getStepMetadata().getSrcInfo().getVid();
                    if (!sourceVids.contains(sourceVid)) continue;
                }
                ProgressListener currentProgressListener = runnerInfo.getCurrentProgressListener();
                if (currentProgressListener != null) {
                    currentProgressListener.stop();
                }
                // notifyAll needs the sleep lock's monitor, hence this inner block; the loop
                // variable shadows the runnerInfo field.
                synchronized (runnerInfo.getSleepLock()) {
                    runnerInfo.getSleepLock().notifyAll();
                }
            }
        }
    }

    /**
     * In MAIN_RUN, the job counts as stopped when its context is stopped or the schedule end time
     * is no longer within limits; in POST_RUN it never counts as stopped.
     */
    private boolean isStopped(JobRunContext context) {
        boolean isStopped;
        switch (runMode) {
            case MAIN_RUN:
                isStopped = context.isStopped() || !context.isScheduleEndTimeInLimits();
                break;
            case POST_RUN:
                isStopped = false;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported run mode: " + runMode);
        }
        return isStopped;
    }

    @Override
    public int getRunWeight(final JobRunContext jobRunContext) {
        return 100;
    }
}
