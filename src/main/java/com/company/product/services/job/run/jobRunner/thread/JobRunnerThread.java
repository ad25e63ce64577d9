/*
 * Prototype-scoped worker thread that takes job run tasks from a blocking queue set by setQueue
 * and runs them one at a time under each task's account. For each task it registers the job with
 * the execution service, creates an execution, raises a running event and starts it through the
 * runner service. Afterwards it always releases the job and runs post-job tasks. The task being
 * handled is kept in currentTask, and LOCK guards every change to it. Stop, message and
 * live-statistics calls from other threads also take LOCK, and they only reach the runner service
 * when their job id matches that task.
 */
package com.company.product.services.job.run.jobRunner.thread;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.call.FinishJobExecutionRequest;
import com.company.product.services.job.jobExecution.call.UpdateSummaryStatisticsRequest;
import com.company.product.services.job.jobExecution.events.JobExecutionCreationFailedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionFailedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionRunningEvent;
import com.company.product.services.job.jobExecution.exceptions.AlreadyRunningException;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.events.ScheduledRunSkippedAlreadyRunningEvent;
import com.company.product.services.job.management.core.events.dto.SkippedJobRunEventInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.run.jobRunner.JobRunnerService;
import com.company.product.services.job.run.jobRunner.call.StartJobExecutionRequest;
import com.company.product.services.job.run.jobRunner.call.StartJobExecutionResponse;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.thread.StoppableThread;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Wrapper of job run action components
 */
@Component("JobRunnerThread")
@Scope("prototype")
public class JobRunnerThread extends StoppableThread {

    /**
     * Job-scoped alerter; consume sets its job info for each task, and run clears it again after
     * every task.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private JobExecutionService jobExecutionService;

    @Autowired
    private JobService jobService;

    @Autowired
    private RunAsService runAsService;

    @Autowired
    private JobRunnerService jobRunnerService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    protected EventRenderingService eventRenderingService;

    /**
     * Must be set through setQueue before the thread starts, because run takes from it without a
     * null check.
     */
    private BlockingQueue<JobRunTask> queue;

    /**
     * Serialises changes to currentTask with the stop, message and query calls that act on it, so
     * none of them sees a task being swapped out.
     */
    private final Object LOCK = new Object();

    /**
     * Job that is currently processed. Protect concurrent access to this by locking.
     */
    private volatile JobRunTask currentTask;

    @Override
    public void run() {
        setName("JobRunner");

        // Waits five seconds before taking the first task.
        Utils.sleepPeacefully(5000);

        do {
            try {
                // Blocks until a task is available.
                JobRunTask task = this.queue.take();

                // A SHUTDOWN task ends the loop without running anything.
                if (task.getType() == JobRunTask.TYPE.SHUTDOWN) {
                    break;
                }

                consume(task);
            } catch (InterruptedException ie) {
                // Interruption while waiting ends the loop.
                break;
            } catch (Throwable t) {
                // Any other failure is reported and the loop goes on to the next task.
                alerter.error(t);
            } finally {
                // Clears the job info so later alerts are not tagged with this task's job.
                alerter.resetJobInfo();
            }
        } while (!isShutdown() && !Thread.currentThread().isInterrupted());
    }

    @Override
    protected void onShutdown(Thread t, Enum reason, I18nKey reasonDescription) {
        synchronized (LOCK) {
            // Taken under LOCK so the stop cannot interleave with doJobRun setting or clearing
            // currentTask. The reason must be a STOP_REASON, or the cast throws
            // ClassCastException.
            jobRunnerService.stop(t, JobRunTask.STOP_TYPE.ALL, null, (JobRunTask.STOP_REASON) reason, reasonDescription);
        }
    }

    private void consume(final JobRunTask task) throws Exception { //consume task, start job, and process until done

        // A null task or a task without a job is skipped silently.
        if (task == null || task.getJob() == null) {
            return;
        }

        this.alerter.setJobInfo(EventJobInfo.create(task.getJob().getId())
                .setInitiatedByUserId(task.getInitiatedByInfo() != null ? task.getInitiatedByInfo().getUserId() : null));

        // doJobRun runs as the task's account, so everything it calls acts with that identity.
        runAsService.runAs(() -> doJobRun(task), task.getAccountInfo());
    }

    public boolean stopJob(Long jobId, JobRunnerThread jobRunner, JobRunTask.STOP_TYPE stopType, @N String[] sourceVids,
            JobRunTask.STOP_REASON reason, I18nKey reasonDescription) {

        boolean result = false;

        synchronized (LOCK) {
            // Forwards the stop only when jobId is the job of the current task; otherwise nothing
            // is stopped and false is returned.
            if (jobId != null && currentTask != null && currentTask.getJob() != null && currentTask.getJob().getId()
                    .equals(jobId)) {
                result = jobRunnerService.stop(jobRunner, stopType, sourceVids, reason, reasonDescription);
            }
        }
        return result;
    }

    public boolean postJobMessage(Long jobId, JobRunnerThread jobRunner, CommonConstants.JOB_MESSAGE message) {

        boolean result = false;

        synchronized (LOCK) {
            // Same job-id match as stopJob; a message for any other job is dropped and false is
            // returned.
            if (jobId != null && currentTask != null && currentTask.getJob() != null && currentTask.getJob().getId()
                    .equals(jobId)) {
                result = jobRunnerService.postMessage(jobRunner, message);
            }
        }
        return result;
    }

    // Live job info for progress bar.
    public JobRunStatistics getLiveJobRunStatistics(Long jobId, JobRunnerThread jobRunner) {
        synchronized (LOCK) {
            // Returns null when no task is running or the running task is for another job.
            if (jobId != null && currentTask != null && currentTask.getJob() != null && currentTask.getJob().getId()
                    .equals(jobId)) {
                return jobRunnerService.getLiveJobRunStatistics(jobRunner);
            } else {
                return null;
            }
        }
    }

    public String getCurrentActionName(Long jobId, JobRunnerThread jobRunner) {
        synchronized (LOCK) {
            // Returns null unless jobId matches the current task's job.
            if (jobId != null && currentTask != null && currentTask.getJob() != null && currentTask.getJob().getId()
                    .equals(jobId)) {
                return jobRunnerService.getCurrentActionName(jobRunner);
            } else {
                return null;
            }
        }
    }

    private void doJobRun(JobRunTask task) throws JobRunnerException {
        synchronized (LOCK) {
            // Published under LOCK so stop and query calls from other threads can match this job
            // from now on.
            this.currentTask = task;
        }

        Job job = currentTask.getJob();

        try {
            // Registers this runner for the job; AlreadyRunningException means another run of the
            // job is in progress.
            this.jobExecutionService.acceptJob(this, job);
        } catch (Throwable t) {

            synchronized (LOCK) {
                // The job was not accepted, so queries must no longer match it; returning early
                // also skips releaseJob and the post-job tasks.
                this.currentTask = null;
            }

            if (t instanceof AlreadyRunningException) {
                // A skipped scheduled run raises an event carrying the schedule name and run
                // settings, while a manual run only logs a localized error.
                if (task.isScheduled()) {
                    Long scheduleId = task.getJobScheduleId();
                    String jobScheduleName = null;
                    // Both null and -1 mean there is no schedule to look up, and the event then
                    // gets a null name.
                    if (scheduleId != null && scheduleId != -1) {
                        JobScheduleProperties schedule = gr.get(JobScheduleProperties.class, scheduleId);
                        jobScheduleName = JobUtils.renderJobScheduleName(schedule);
                    }
                    this.alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
                            new ScheduledRunSkippedAlreadyRunningEvent(job, jobScheduleName,
                                    new SkippedJobRunEventInfo(
                                            task.getAccountInfo(), task.getRunType(), task.getCustomKeepSavepointCount(),
                                            task.getCustomKeepSavepointType(), scheduleId)));
                } else {
                    this.alerter.l7error("services.job.execution.job.already.running", job.getName(), Utils.getDescription(t));
                }
            } else {
                // Any other acceptance failure is logged and reported as a failed execution
                // creation.
                this.alerter.error(t);
                JobTypeDescriptor descriptor = this.eventRenderingService
                        .describe(JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()), job.getHvType());
                this.alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION,
                        new JobExecutionCreationFailedEvent(job, descriptor));
            }
            return;
        }

        JobExecution lastExecution = null;

        // Starts empty so the post-job tasks always get a collection, even when the run fails.
        Collection<String> diToUpdate = Collections.emptyList();
        try {
            // Thread name uses the first 30 characters of the job name plus the job id.
            String threadName = Lang.get("services.job.execution.job.thread.name", StringUtils.left(job.getName(), 30),
                    job.getId());
            setName(threadName);

            if (task.getType() == JobRunTask.TYPE.RUN) {

                final Pair<JobExecution, Collection<String>> response = handleJobRunTask(task);
                // Null means starting the execution failed and was already reported, so
                // lastExecution stays null.
                if (response != null) { // when job run failed, null is returned
                    // Reattaches the execution so its state and run type can be read below.
                    lastExecution = gr.reattach(response.getOne());
                    diToUpdate = response.getTwo();
                }
            } else {
                // RUN is the only task type handled.
                throw new FeatureNotSupportedException("unsupported task type: " + task.getType());
            }
        } catch (Throwable t) {
            // Any failure is wrapped, and the finally block still releases the job and runs the
            // post-job tasks.
            throw new JobRunnerException(t);
        } finally {
            try {
                // Its own try, so a failing release cannot stop the post-job tasks or the clearing
                // of currentTask.
                this.jobExecutionService.releaseJob(this, job);
            } catch (Throwable t) {
                this.alerter.error(t);
            }

            try {
                JobScheduleProperties schedule = null;
                if (task.getJobScheduleId() != null) {
                    schedule = gr.get(JobScheduleProperties.class, task.getJobScheduleId());
                }
                // Without an execution, the post-job tasks get null state and null run type.
                this.jobExecutionService
                        .runPostJobTasks(job, lastExecution == null ? null : lastExecution.getState(),
                                lastExecution == null ? null : lastExecution.getRunType(), diToUpdate, schedule);
            } catch (Throwable t) {
                this.alerter.error(t);
            }

            synchronized (LOCK) {
                // From here on, stop and query calls for this job return false or null.
                this.currentTask = null;
            }

            // Names the idle thread by its id until the next task.
            setName(Lang.get("services.job.execution.job.thread.name.empty", threadId()));
        }
    }

    /**
     * @param task Task to be executed.
     * @return Return response only when job run is started. Otherwise returns null.
     */
    private Pair<JobExecution, Collection<String>> handleJobRunTask(final JobRunTask task)
            throws JobRunnerException {
        final JobExecution je;
        Job job = task.getJob();

        // A creation failure raises a creation-failed event and is rethrown; doJobRun wraps it
        // again.
        try {
            je = this.jobExecutionService.createExecution(task.isScheduled(), task.getJobScheduleId(), task.getJob(),
                    DtoHelperService.convertTo(JobExecution.RUN_TYPE.class, task.getRunType()), task.getSourceVids(),
                    DtoHelperService.convertTo(JobExecution.BACKUP_TYPE.class, task.getBackupType()),
                    DtoHelperService
                            .convertTo(JobExecution.FULL_BACKUP_MODE.class, task.getFullBackupMode()),
                    DtoHelperService
                            .convertTo(JobExecution.SITE_RECOVERY_RUN_TYPE.class, task.getSiteRecoveryRunType()),
                    DtoHelperService.convertTo(JobExecution.RECOVERY_TIME_OBJECTIVE_TYPE.class,
                            task.getRecoveryTimeObjectiveType()),
                    task.getRecoveryTimeObjective(),
                    DtoHelperService.convertTo(JobExecution.FAILOVER_TYPE.class, task.getFailoverType()),
                    task.getCustomKeepSavepointCount(),
                    task.getCustomKeepSavepointType(),
                    jexe -> this.alerter.setJobInfo(
                            EventJobInfo.create(jexe.getJob().getId(), jexe.getId()).setInitiatedByUserId(
                                    task.getInitiatedByInfo() != null ?
                                            task.getInitiatedByInfo().getUserId() :
                                            null)),
                    task.isUseLastRunSavepointRetentionSetting(),
                    task.getResume()
            );
        } catch (Throwable t) {

            JobTypeDescriptor descriptor = this.eventRenderingService
                    .describe(JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()), job.getHvType());
            this.alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION,
                    new JobExecutionCreationFailedEvent(job, descriptor));
            throw new JobRunnerException(t);
        }

        // Start of the run attempt, used for the elapsed time in the failure event and in
        // cleanupJobState.
        final DateTime startTime = DatetimeUtils.getCurrentDatetime();
        try {
            JobTypeDescriptor descriptor = this.eventRenderingService
                    .describe(JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()), job.getHvType());
            // The running event is raised before the runner service is asked to start.
            this.alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION,
                    new JobExecutionRunningEvent(job, je.getId(),
                            task.getInitiatedByInfo() != null ? task.getInitiatedByInfo().getUserId() : null,
                            task.isScheduled(), descriptor));

            final StartJobExecutionRequest request = new StartJobExecutionRequest()
                    .setJobExecution(je)
                    .setDeadline(task.getDeadline())
                    .setScheduled(task.isScheduled())
                    .setJobScheduleId(task.getJobScheduleId())
                    .setInitiatedByUserId(task.getInitiatedByInfo() != null ? task.getInitiatedByInfo().getUserId() : null);
            // Pairs the execution with the items the response reports for update, which doJobRun
            // passes to the post-job tasks.
            StartJobExecutionResponse response = jobRunnerService.start(request);
            return new ImmutablePair<>(je, response.getDiToUpdate());
        } catch (Throwable t) {
            this.alerter.error(t);
            JobTypeDescriptor descriptor = this.eventRenderingService
                    .describe(JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()), job.getHvType());
            // Elapsed seconds are whole seconds: start at 10:00:00 and failure at 10:00:42 give
            // 42.
            this.alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION,
                    new JobExecutionFailedEvent(job, null,
                            Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds(),
                            je.getId(), descriptor));
            // Marks the execution and the job as failed, then returns null so doJobRun finishes
            // without an execution.
            cleanupJobState(job, je, startTime);
            return null;
        }
    }

    /**
     * Try to rollback execution and job state
     */
    private void cleanupJobState(Job job, JobExecution je, DateTime startTime) {
        // Finishes the execution as FAILED, records speed 0 and the elapsed milliseconds, then
        // sets the job status to FAILED. The steps run in that order, and any failure is logged
        // and skips the remaining steps.
        try {
            FinishJobExecutionRequest req = new FinishJobExecutionRequest()
                    .setJobExecution(je)
                    .setState(JobExecution.STATE.FAILED);
            this.jobExecutionService.finishExecution(req);
            UpdateSummaryStatisticsRequest usreq = new UpdateSummaryStatisticsRequest()
                    .setSpeed(0l)
                    .setDuration(new Interval(startTime, DateTime.now()).toDurationMillis())
                    .setJobExecution(je); // summary statistics
            this.jobExecutionService.updateSummaryStatistics(usreq);
            jobService.updateStatus(job, Job.STATUS.FAILED);
        } catch (Throwable t) {
            this.alerter.error(t);
        }
    }

    public JobRunTask getCurrentTask() {
        // Reads the volatile field without LOCK, so the result can already be outdated when the
        // caller uses it.
        return currentTask;
    }

    /**
     * Must be called before the thread starts; run takes its tasks from this queue.
     */
    public void setQueue(BlockingQueue<JobRunTask> queue) {
        this.queue = queue;
    }
}
