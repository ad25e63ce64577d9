/*
 * Records the outcome of a job run on its JobExecution. The main run only changes the job's
 * status. The post run reads the run statistics and the stop flags in the run context, picks one
 * final state, finishes the execution, stores its timing and counters, and raises one event. It
 * needs the execution id and the job start time to be in the context before it is called. An
 * exception there is alerted and reported as a critical failure.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.call.FinishJobExecutionRequest;
import com.company.product.services.job.jobExecution.call.UpdateSummaryStatisticsRequest;
import com.company.product.services.job.jobExecution.events.JobExecutionFailedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionStoppedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionSucceededEvent;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.DatetimeUtils;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Declares the state of the job run. The main run marks the job RUNNING; the post run works out
 * the final state of the execution from the run statistics (a stop wins, then any failed action
 * or job object, else success), stores it with the duration and average speed, counts the steps
 * into the summary and raises the succeeded, failed or stopped event of the execution.
 */
@Component(DeclareJobState.BEAN_NAME)
@Scope("prototype")
public class DeclareJobState extends AbstractJobAction implements SupportsMainRun, SupportsPostRun {

    public static final String BEAN_NAME = "DeclareJobState";

    @Autowired
    private JobExecutionService jobExecutionService;

    @Autowired
    private EventRenderingService eventRenderingService;

    /**
     * Sets the job's status to RUNNING through the inherited jobService; a failure is alerted and
     * returned as an ordinary failed response, not a critical one.
     */
    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            jobService.updateStatus(request.getContext().getJob(), Job.STATUS.RUNNING);
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        JobRunContext context = request.getContext();
        Job job = context.getJob();
        JobRunStatistics statistics = context.getJobRunStatistics();
        try {
            // The execution is looked up by the id in the run context; without it nothing can be
            // finished, so the post run fails plainly and raises no event.
            JobExecution je = gr.get(JobExecution.class, context.getJobExecutionId());
            if (je == null) {
                return RunJobActionResponse.failed("no execution " + context.getJobExecutionId());
            }
            JobExecution.STATE state = resolveState(context, statistics);

            DateTime now = DatetimeUtils.getCurrentDatetime();
            // Clamped at zero, so a start time later than now cannot give a negative duration.
            long durationMs = Math.max(0L, now.getMillis() - statistics.getJobStarted().getMillis());
            long copied = statistics.getTotalDataCopied();
            // Average per second of whatever unit getTotalDataCopied counts; a zero duration gives
            // 0 and avoids a division by zero. Example: 5,000,000 copied in 2,500 ms gives
            // 5,000,000 * 1000 / 2,500 = 2,000,000.
            long speed = durationMs <= 0 ? 0L : copied * 1000L / durationMs;

            // Stopped-by info is attached only to a STOPPED state; the other states pass null.
            jobExecutionService.finishExecution(new FinishJobExecutionRequest()
                    .setJobExecution(je)
                    .setState(state)
                    .setStoppedByInfo(state == JobExecution.STATE.STOPPED ? context.getStoppedByInfo() : null));
            jobExecutionService.updateSummaryStatistics(new UpdateSummaryStatisticsRequest()
                    .setJobExecution(je)
                    .setDuration(durationMs)
                    .setSpeed(speed));
            jobExecutionService.updateSummaryCounters(je);

            // Whole seconds for the events, truncated: 2,500 ms becomes 2.
            int seconds = (int) (durationMs / 1000L);
            // Built from the job type, target storage type and hypervisor type, and passed to
            // whichever event is raised.
            JobTypeDescriptor descriptor = eventRenderingService
                    .describe(JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()), job.getHvType());
            switch (state) {
                case SUCCEEDED:
                    alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION,
                            new JobExecutionSucceededEvent(job, seconds, je.getId(), descriptor));
                    break;
                case STOPPED:
                    alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION,
                            new JobExecutionStoppedEvent(job, null, context.getStopReason(), seconds, je.getId(), descriptor));
                    break;
                // resolveState returns only SUCCEEDED, STOPPED or FAILED, so this branch is the
                // FAILED case, raised with the reason from failureReason, which may be null.
                default:
                    alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
                            new JobExecutionFailedEvent(job, failureReason(statistics), seconds, je.getId(), descriptor));
                    break;
            }
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failedCritically(t);
        }
    }

    /**
     * A stop of the run or of any job object makes the run STOPPED unless something failed; a
     * failed action or job object makes it FAILED.
     */
    private JobExecution.STATE resolveState(JobRunContext context, JobRunStatistics statistics) {
        Map<JobExecutionStep.STATE, Integer> states = statistics.getStepStates();
        // Failure is tested first, so a run that was both stopped and had a failed action or step
        // ends FAILED.
        boolean failed = statistics.isJobActionFailed() || count(states, JobExecutionStep.STATE.FAILED) > 0;
        if (failed) {
            return JobExecution.STATE.FAILED;
        }
        // Stopped comes from the context's stop flag, a stopped main run, or any step in STOPPED.
        boolean stopped = context.isStopped() || statistics.isMainRunStopped()
                || count(states, JobExecutionStep.STATE.STOPPED) > 0;
        if (stopped) {
            return JobExecution.STATE.STOPPED;
        }
        return JobExecution.STATE.SUCCEEDED;
    }

    /**
     * The failed actions are named; failed job objects alone leave the reason to the event's
     * default, which points at the logs.
     */
    private String failureReason(JobRunStatistics statistics) {
        List<String> actions = statistics.getFailedActions();
        // Null rather than an empty string when no action failed. Example: failed actions LockJob
        // and RunLocalExecutable give "LockJob, RunLocalExecutable".
        if (actions == null || actions.isEmpty()) {
            return null;
        }
        return String.join(", ", actions);
    }

    private static int count(Map<JobExecutionStep.STATE, Integer> states, JobExecutionStep.STATE state) {
        // A missing map or a state with no entry counts as zero, so absent step states never lead
        // to FAILED or STOPPED.
        Integer value = states == null ? null : states.get(state);
        return value == null ? 0 : value;
    }

    /**
     * Each phase of this action counts as one unit of workflow progress.
     */
    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
