/*
 * Runs or stops a list of jobs and, unless the action starts immediately, waits for them. Before a
 * run it notes each job's latest execution id, so the poll loop can tell the run it started from
 * older ones. A stop only waits until the job is no longer running. Each job is polled in turn
 * every POLL_MS until it is done, and the whole step ends early as stopped when the recovery is
 * stopped. Failed runs are gathered into one message.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.RunJobRequest;
import com.company.product.services.job.management.core.call.StopJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryRunStopJobActionDetails;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The step of a RUN_JOB or STOP_JOB action: runs (through the job service, whose run check each
 * job must pass) or stops the action's jobs. An action that waits for completion follows the jobs
 * until none runs; a run action then succeeds only when every job's new run succeeded.
 */
@Component("SiteRecoveryRunStopJobs")
@Scope("prototype")
public class SiteRecoveryRunStopJobs extends AbstractSiteRecoveryAction implements SupportsMainSiteRecoveryActionRun {

    /**
     * Pause between polls in milliseconds; a stopped recovery is noticed within about this time.
     */
    private static final long POLL_MS = 500;

    @Autowired
    private JobService jobService;

    @Autowired
    private JobExecutionService jobExecutionService;

    @Override
    public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception {
        SiteRecoveryAction action = request.getSiteRecoveryActionWithDetails();
        SiteRecoveryRunStopJobActionDetails details = action.getSiteRecoveryRunStopJobActionDetails();
        List<Job> jobs = details == null || details.getJobs() == null ? new ArrayList<>() : details.getJobs();
        // An action with no jobs succeeds without calling the job service.
        if (jobs.isEmpty()) {
            return RunSiteRecoveryActionResponse.succeeded();
        }
        Long[] ids = jobs.stream().map(Job::getId).toArray(Long[]::new);
        boolean run = action.getType() == SiteRecoveryAction.TYPE.RUN_JOB;
        Map<Long, Long> lastExecutionBefore = new HashMap<>();
        try {
            if (run) {
                // The ids are recorded before the run request; the loop below treats only
                // executions with a larger id than the recorded one as the new run.
                for (Job job : jobs) {
                    lastExecutionBefore.put(job.getId(), lastExecutionId(job));
                }
                jobService.run(new RunJobRequest().setJobIds(ids));
            } else {
                jobService.stop(new StopJobRequest().setJobIds(ids));
            }
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionResponse.failed(t);
        }
        // Starting immediately reports success once the request returns, without checking how the
        // jobs end.
        if (action.getWaitingBehavior() == SiteRecoveryAction.WAITING_BEHAVIOR.START_IMMEDIATELY) {
            return RunSiteRecoveryActionResponse.succeeded();
        }
        List<String> failed = new ArrayList<>();
        for (Job job : jobs) {
            JobExecution execution;
            while (true) {
                if (isStopped(request)) {
                    return RunSiteRecoveryActionResponse.stopped();
                }
                // For a run, the job counts as ended once an execution newer than the recorded one
                // is terminal; for example, with 41 recorded, execution 42 or later must reach a
                // terminal state. A stop has no execution to wait for, so only the running check
                // below decides.
                execution = run ? lastExecutionAfter(job, lastExecutionBefore.get(job.getId())) : null;
                boolean ended = run ? execution != null && JobExecution.STATE.isTerminal(execution.getState()) : true;
                // Both conditions must hold, so a job whose execution is terminal but still
                // reported as running keeps being polled.
                if (ended && !jobExecutionService.isRunningNow(job)) {
                    break;
                }
                Thread.sleep(POLL_MS);
            }
            // For a run, execution is set here, since the loop only leaves once it is non-null.
            // Any terminal state other than SUCCEEDED is listed with the job name.
            if (run && execution.getState() != JobExecution.STATE.SUCCEEDED) {
                failed.add(job.getName() + " (" + execution.getState() + ")");
            }
        }
        return failed.isEmpty() ? RunSiteRecoveryActionResponse.succeeded()
                : RunSiteRecoveryActionResponse.failed((Object) ("Jobs that did not succeed: " + String.join(", ", failed)));
    }

    /**
     * 0 stands for no earlier execution, so any execution with a positive id counts as new.
     */
    private long lastExecutionId(Job job) throws Exception {
        JobExecution last = lastExecutionAfter(job, null);
        return last == null ? 0 : last.getId();
    }

    /**
     * The job's latest execution (newer than the given id, when one is given), or null.
     */
    private JobExecution lastExecutionAfter(Job job, Long afterId) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                JobExecution latest = null;
                for (JobExecution execution : gr.getMultipleByAttribute(JobExecution.class, null, "job", job)) {
                    // Keeps the highest id among the executions above afterId; a null afterId
                    // accepts all of them.
                    if ((afterId == null || execution.getId() > afterId) && (latest == null || execution.getId() > latest.getId())) {
                        latest = execution;
                    }
                }
                return (T) latest;
            }
        });
    }
}
