/*
 * Keeps a growing pool of daemon runner threads fed from one shared queue, plus a map from job id
 * to the thread running it, which acceptJob fills and releaseJob empties. Every stop, message,
 * statistics and action-name call finds its thread through that map. Executions are persisted
 * through write and read, which run a closure in a GenericResolver transaction; each update
 * reloads the execution by id, changes it and saves it. A run goes through createExecution,
 * progress reports serialized per execution, finishExecution, then updateSummaryStatistics, which
 * records the run in the job's statistics only once the finish time is set, and finally
 * runPostJobTasks.
 */
package com.company.product.services.job.jobExecution;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.call.FinishJobExecutionRequest;
import com.company.product.services.job.jobExecution.call.ReportExecutionProgressRequest;
import com.company.product.services.job.jobExecution.call.UpdateSummaryStatisticsRequest;
import com.company.product.services.job.jobExecution.events.JobExecutionCreatedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionsRemovedEvent;
import com.company.product.services.job.jobExecution.exceptions.AlreadyRunningException;
import com.company.product.services.job.jobExecution.exceptions.JobExecutionServiceException;
import com.company.product.services.job.jobStatistics.model.JobStatistics;
import com.company.product.services.job.jobStatistics.model.JobSummaryObservation;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobExecution.model.JobExecutionSummary;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.jobRunner.thread.JobRunnerThread;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import org.joda.time.DateTime;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Owns the job executions (one per job run) and the runner threads that run them. A run is
 * queued as a JobRunTask; a runner thread takes it, accepts the job (one run per job at a time),
 * creates the execution and hands it to the JobRunnerService. Stop requests and messages reach the
 * thread running the job.
 */
@Service
public class JobExecutionService {

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Lazy
    private JobService jobService;

    /**
     * New runner threads come from here in queue, which starts each one at once, so every getBean
     * result must be a thread that has not been started yet.
     */
    @Autowired
    private BeanFactory beanFactory;

    @Autowired
    @Lazy
    private EventRenderingService eventRenderingService;

    /** tasks waiting for a runner thread */
    private final BlockingQueue<JobRunTask> queue = new LinkedBlockingQueue<>();

    /** all runner threads started so far */
    private final List<JobRunnerThread> runners = new ArrayList<>();

    /** job id -> thread running it; guarded by itself */
    private final Map<Long, JobRunnerThread> runningJobs = new LinkedHashMap<>();

    // ------------------------------------------------------------------------------ runner pool

    /**
     * Queues a run of the job. A new runner thread is started when every thread is busy, so a
     * queued run never waits for another job's run to end.
     */
    public void queue(JobRunTask task) {
        // Holding the runners lock across the count, the optional thread start and the enqueue
        // makes concurrent queue calls take turns, so each call sees the tasks the previous one
        // added. The lock order is runners then runningJobs; no other method takes both.
        synchronized (runners) {
            int busy;
            synchronized (runningJobs) {
                // The busy count is a snapshot; a run may end right after it is read.
                busy = runningJobs.size();
            }
            // Threads that have ended stay in the runners list, but only live ones are counted
            // here.
            int alive = 0;
            for (JobRunnerThread runner : runners) {
                if (runner.isAlive()) {
                    alive++;
                }
            }
            // The queue size is read before this task is added. With 3 live threads, 2 busy and 1
            // queued, 3 <= 3 holds and a fourth thread starts, leaving one idle thread for this
            // task. With 4 live threads the condition fails and no thread is started.
            if (alive <= busy + queue.size()) {
                JobRunnerThread runner = beanFactory.getBean(JobRunnerThread.class);
                runner.setQueue(queue);
                // setDaemon and the queue must be set before start, because Thread rejects
                // setDaemon on a live thread.
                runner.setDaemon(true);
                runners.add(runner);
                runner.start();
            }
            queue.add(task);
        }
    }

    /**
     * Marks the job as run by the thread. Throws when another thread runs it already.
     */
    public void acceptJob(JobRunnerThread thread, Job job) throws JobExecutionServiceException {
        // A second acceptance by the same thread passes and just re-puts the same mapping; only a
        // different thread holding the job is refused.
        synchronized (runningJobs) {
            JobRunnerThread current = runningJobs.get(job.getId());
            if (current != null && current != thread) {
                throw new AlreadyRunningException(Lang.get("services.job.execution.job.already.running", job.getName(), ""));
            }
            runningJobs.put(job.getId(), thread);
        }
        // The status update runs outside the lock so database work never holds runningJobs. If it
        // fails, the failure is only logged and the job stays registered as running.
        try {
            jobService.updateStatus(job, Job.STATUS.RUNNING);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    public void releaseJob(JobRunnerThread thread, Job job) {
        synchronized (runningJobs) {
            // The entry is removed only while it still points to the caller, so a thread releasing
            // late cannot drop another thread's registration of the same job.
            if (runningJobs.get(job.getId()) == thread) {
                runningJobs.remove(job.getId());
            }
        }
    }

    private JobRunnerThread getRunner(Job job) {
        synchronized (runningJobs) {
            // A null job gives null, which every caller treats as not running.
            return job == null ? null : runningJobs.get(job.getId());
        }
    }

    /**
     * Whether the job runs now. With source vids, only a run that processes one of them counts.
     */
    public boolean isRunningNow(Job job, Collection<String> sourceVids) {
        JobRunnerThread runner = getRunner(job);
        if (runner == null) {
            return false;
        }
        // Without source vids, being registered in the map is enough.
        if (sourceVids == null || sourceVids.isEmpty()) {
            return true;
        }
        JobRunTask task = runner.getCurrentTask();
        // The thread may be registered for the job while its current task is missing or belongs to
        // another job; both cases count as not running.
        if (task == null || task.getJob() == null || !task.getJob().getId().equals(job.getId())) {
            return false;
        }
        // A run of all objects, or a specific run with no vid list, counts as processing any vid.
        if (task.getRunType() != JobRunTask.RUN_TYPE.SPECIFIC || task.getSourceVids() == null) {
            return true;
        }
        // For example, with task vids [a, b], asking for [b, c] matches b and gives true, while
        // asking for [c] gives false.
        Set<String> processed = new HashSet<>(Arrays.asList(task.getSourceVids()));
        for (String vid : sourceVids) {
            if (processed.contains(vid)) {
                return true;
            }
        }
        return false;
    }

    public boolean isRunningNow(Job job) {
        // Passing null means any registered run of the job counts.
        return isRunningNow(job, null);
    }

    /**
     * Stops the run of the job (all of it or the given source objects).
     *
     * @return true when a run of the job was found
     */
    public boolean stopJob(Job job, JobRunTask.STOP_TYPE stopType, String[] sourceVids, JobRunTask.STOP_REASON reason, I18nKey reasonDescription) {
        JobRunnerThread runner = getRunner(job);
        // When no thread holds the job, only an ALL stop drops its queued tasks. Even then the
        // method returns false, and a partial stop of a queued run does nothing.
        if (runner == null) {
            // A queued run that has not started yet is dropped.
            if (stopType == JobRunTask.STOP_TYPE.ALL) {
                queue.removeIf(task -> task.getJob() != null && task.getJob().getId().equals(job.getId()));
            }
            return false;
        }
        // The result is whatever the runner thread reports for the stop request.
        return runner.stopJob(job.getId(), runner, stopType, sourceVids, reason, reasonDescription);
    }

    /**
     * Stops every running job and waits for the runs to end, at most timeoutMs milliseconds.
     */
    public void stopAll(long timeoutMs, JobRunTask.STOP_REASON reason, I18nKey reasonDescription) {
        // Queued runs are cleared first, so only runs already taken by a thread are left to stop.
        queue.clear();
        Map<Long, JobRunnerThread> running;
        synchronized (runningJobs) {
            // Stops run on a copy of the map, so no lock is held while stopping, and runs that
            // release during the loop do not disturb the iteration.
            running = new HashMap<>(runningJobs);
        }
        for (Map.Entry<Long, JobRunnerThread> entry : running.entrySet()) {
            // Each stop is guarded on its own, so one failing stop is logged and the rest are
            // still stopped.
            try {
                entry.getValue().stopJob(entry.getKey(), entry.getValue(), JobRunTask.STOP_TYPE.ALL, null, reason, reasonDescription);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        // The map is polled every 500 ms until it is empty or the deadline passes. For example,
        // timeoutMs 2000 gives about four checks.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            synchronized (runningJobs) {
                if (runningJobs.isEmpty()) {
                    return;
                }
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the method returns without waiting any longer
                // or logging.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // Reached whenever the loop ends without returning, which includes a timeoutMs of zero or
        // less, where no check is made.
        alerter.info("jobs still running after waiting " + timeoutMs + " ms for them to stop");
    }

    public boolean postMessage(Job job, CommonConstants.JOB_MESSAGE message) {
        JobRunnerThread runner = getRunner(job);
        // False both when no thread runs the job and when its thread does not take the message.
        return runner != null && runner.postJobMessage(job.getId(), runner, message);
    }

    public JobRunStatistics getLiveJobRunStatistics(Job job) {
        JobRunnerThread runner = getRunner(job);
        // Null when the job is not running.
        return runner == null ? null : runner.getLiveJobRunStatistics(job.getId(), runner);
    }

    /**
     * Simple name of the action the job's run executes now, or null.
     */
    public String getCurrentActionName(Job job) {
        JobRunnerThread runner = getRunner(job);
        return runner == null ? null : runner.getCurrentActionName(job.getId(), runner);
    }

    // ------------------------------------------------------------------------------ executions

    /**
     * Creates the execution of a job run in state RUNNING with an empty summary. The callback gets
     * the stored execution.
     */
    public JobExecution createExecution(boolean scheduled, Long jobScheduleId, Job job, JobExecution.RUN_TYPE runType, String[] sourceVids,
            JobExecution.BACKUP_TYPE backupType, JobExecution.FULL_BACKUP_MODE fullBackupMode,
            JobExecution.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType, JobExecution.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType,
            Integer recoveryTimeObjective, JobExecution.FAILOVER_TYPE failoverType, Integer customKeepSavepointCount,
            JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType, Consumer<JobExecution> onCreated,
            boolean useLastRunSavepointRetentionSetting, Boolean resume) throws JobExecutionServiceException {
        // The execution is built and saved in one write transaction, using the job returned by
        // gr.reattach rather than the caller's instance.
        JobExecution created = write(() -> {
            Job localJob = gr.reattach(job);
            DateTime now = DatetimeUtils.getCurrentDatetime();
            JobExecutionSummary summary = new JobExecutionSummary()
                    .setScheduledRun(scheduled)
                    .setVmPlannedCount(0);
            // Both null and -1 mean no schedule. An id with no stored schedule leaves the schedule
            // name unset.
            if (jobScheduleId != null && jobScheduleId != -1) {
                JobScheduleProperties schedule = gr.get(JobScheduleProperties.class, jobScheduleId);
                if (schedule != null) {
                    summary.setScheduleName(schedule.getName());
                }
            }
            // Added and started share one instant. A null run type is stored as ALL, and the event
            // below reads the stored type.
            JobExecution je = new JobExecution()
                    .setName(localJob.getName())
                    .setUuid(UUID.randomUUID().toString())
                    .setJob(localJob)
                    .setState(JobExecution.STATE.RUNNING)
                    .setAdded(now)
                    .setStarted(now)
                    .setSummary(summary)
                    .setRunType(runType == null ? JobExecution.RUN_TYPE.ALL : runType)
                    .setSourceVids(sourceVids)
                    .setBackupType(backupType)
                    .setFullBackupMode(fullBackupMode)
                    .setSiteRecoveryRunType(siteRecoveryRunType)
                    .setRecoveryTimeObjectiveType(recoveryTimeObjectiveType)
                    .setRecoveryTimeObjective(recoveryTimeObjective)
                    .setFailoverType(failoverType)
                    .setCustomKeepSavepointCount(customKeepSavepointCount)
                    .setCustomKeepSavepointType(customKeepSavepointType)
                    .setUseLastRunSavepointRetentionSetting(useLastRunSavepointRetentionSetting)
                    .setJobExecutionScheduleId(jobScheduleId)
                    .setIsResume(resume);
            return gr.save(je);
        });
        // The callback runs after the write returned, outside the transaction, and gets the saved
        // instance. If it throws, the exception propagates and the created event is not sent.
        if (onCreated != null) {
            onCreated.accept(created);
        }
        // The created event counts the job's earlier runs, this one left out.
        alerter.eventInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobExecutionCreatedEvent(scheduled,
                gr.getInstanceCount(JobExecution.class, null, "job", created.getJob()) - 1, job, created.getRunType(),
                backupType, fullBackupMode, created.getId(),
                eventRenderingService.describe(JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()), job.getHvType())));
        // The event count above includes the new execution, which is already saved, hence the
        // minus one. For example, a job with 4 earlier runs counts 5 and the event gets 4.
        return created;
    }

    /**
     * Creates a SKIPPED execution for a scheduled run that was skipped, so the skip shows in the
     * run history like a run.
     */
    public JobExecution createJobExecutionForSkippedJobRun(Job job, JobRunTask.RUN_TYPE runType, Integer customKeepSavepointCount,
            JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType, Long jobScheduleId, String scheduleName) throws JobExecutionServiceException {
        // Unlike createExecution, no callback is called and no event is sent.
        return write(() -> {
            Job localJob = gr.reattach(job);
            DateTime now = DatetimeUtils.getCurrentDatetime();
            JobExecutionSummary summary = new JobExecutionSummary()
                    .setScheduledRun(true)
                    .setScheduleName(scheduleName)
                    .setVmPlannedCount(0);
            // Started and finished are the same instant, so the skipped run has zero length. The
            // run type is converted by constant name; a name missing from JobExecution.RUN_TYPE
            // makes valueOf throw, and write wraps that in a JobExecutionServiceException.
            JobExecution je = new JobExecution()
                    .setName(localJob.getName())
                    .setUuid(UUID.randomUUID().toString())
                    .setJob(localJob)
                    .setState(JobExecution.STATE.SKIPPED)
                    .setAdded(now)
                    .setStarted(now)
                    .setFinished(now)
                    .setSummary(summary)
                    .setRunType(runType == null ? JobExecution.RUN_TYPE.ALL : JobExecution.RUN_TYPE.valueOf(runType.name()))
                    .setCustomKeepSavepointCount(customKeepSavepointCount)
                    .setCustomKeepSavepointType(customKeepSavepointType)
                    .setUseLastRunSavepointRetentionSetting(false)
                    .setJobExecutionScheduleId(jobScheduleId);
            return gr.save(je);
        });
    }

    /**
     * Stores the run's progress figures in the execution's summary.
     */
    public void reportExecutionProgress(ReportExecutionProgressRequest request) throws JobExecutionServiceException {
        // Only the id is taken from the caller's instance; reportProgress reloads the execution.
        // computeIfAbsent on the concurrent map hands every caller for one id the same lock
        // object, so reports of different executions still run in parallel.
        Long id = request.getJobExecution().getId();
        // the objects of a run report at once: their writes (which rewrite the summary's node lists) take turns
        synchronized (progressLocks.computeIfAbsent(id, key -> new Object())) {
            reportProgress(id, request);
        }
    }

    private void reportProgress(Long id, ReportExecutionProgressRequest request) throws JobExecutionServiceException {
        write(() -> {
            JobExecution je = gr.get(JobExecution.class, id);
            // An execution that was removed in the meantime is skipped without error.
            if (je == null) {
                return null;
            }
            JobExecutionSummary summary = je.getSummary();
            // Each figure is overwritten only when present, so a partial report keeps the figures
            // sent before.
            if (request.getProgress() != null) {
                summary.setProgress(request.getProgress());
            }
            if (request.getPlannedJobObjects() != null) {
                summary.setVmPlannedCount(request.getPlannedJobObjects());
            }
            if (request.getDataTransferred() != null) {
                summary.setDataTransferred(request.getDataTransferred());
            }
            if (request.getDataTransferredUncompressed() != null) {
                summary.setDataTransferredUncompressed(request.getDataTransferredUncompressed());
            }
            // When states are given, every state missing from the map is stored as 0 and RUNNING
            // is not copied. For example, {SUCCEEDED: 3, FAILED: 1} gives ok 3, failed 1 and
            // waiting, stopped and skipped 0.
            if (request.getStates() != null) {
                Map<JobExecutionStep.STATE, Integer> states = request.getStates();
                summary.setVmWaitingCount(count(states, JobExecutionStep.STATE.WAITING));
                summary.setVmOkCount(count(states, JobExecutionStep.STATE.SUCCEEDED));
                summary.setVmFailedCount(count(states, JobExecutionStep.STATE.FAILED));
                summary.setVmStoppedCount(count(states, JobExecutionStep.STATE.STOPPED));
                summary.setVmSkippedCount(count(states, JobExecutionStep.STATE.SKIPPED));
            }
            // A node list is replaced whole when the request carries one; null keeps the list and
            // an empty collection clears it.
            replace(summary.getUsedSourceNodes(), request.getUsedSourceTransporters());
            replace(summary.getUsedTargetNodes(), request.getUsedTargetTransporters());
            return gr.save(je);
        });
    }

    /**
     * Sets the final state of the execution and its finish time.
     */
    public void finishExecution(FinishJobExecutionRequest request) throws JobExecutionServiceException {
        Long id = request.getJobExecution().getId();
        // The execution's lock entry is removed so the map does not keep ended runs. A report
        // arriving after this creates a new entry.
        progressLocks.remove(id);
        write(() -> {
            JobExecution je = gr.get(JobExecution.class, id);
            if (je == null) {
                return null;
            }
            // The finish time is taken from the current clock, not from the request.
            je.setState(request.getState()).setFinished(DatetimeUtils.getCurrentDatetime());
            if (request.getStoppedByInfo() != null) {
                je.setStoppedByUserId(request.getStoppedByInfo().getUserId());
            }
            // Only a successful run has its progress set to the full-progress constant; other end
            // states keep the last reported progress.
            if (request.getState() == JobExecution.STATE.SUCCEEDED) {
                je.getSummary().setProgress(CommonConstants.PROGRESS_10000);
            }
            return gr.save(je);
        });
        // The caller's instance gets the new state after the write, even when no stored execution
        // was found.
        request.getJobExecution().setState(request.getState());
    }

    public void updateSummaryStatistics(UpdateSummaryStatisticsRequest request) throws JobExecutionServiceException {
        Long id = request.getJobExecution().getId();
        write(() -> {
            JobExecution je = gr.get(JobExecution.class, id);
            if (je == null) {
                return null;
            }
            if (request.getDuration() != null) {
                je.getSummary().setDuration(request.getDuration());
            }
            if (request.getSpeed() != null) {
                je.getSummary().setSpeed(request.getSpeed());
            }
            // a finished run is observed in the job's statistics (its speed read by the job dashboard)
            JobStatistics statistics = je.getJob().getStatistics();
            // The observation is added only after finishExecution has set the finish time. Each
            // call on a finished execution adds another observation and increments the run count
            // again, so it must be made once per run.
            if (statistics != null && je.getFinished() != null) {
                JobExecutionSummary summary = je.getSummary();
                // FAILED maps to EVENT_FAILED, STOPPED to EVENT_STOPPED, and every other state to
                // 0.
                int events = je.getState() == JobExecution.STATE.FAILED ? JobSummaryObservation.EVENT_FAILED
                        : je.getState() == JobExecution.STATE.STOPPED ? JobSummaryObservation.EVENT_STOPPED : 0;
                // Missing speed and duration are recorded as 0; the data figures are passed on as
                // they are.
                statistics.getRunObservations().add(new JobSummaryObservation().setTarget(je.getFinished())
                        .setSpeed(summary.getSpeed() == null ? 0L : summary.getSpeed())
                        .setDuration(summary.getDuration() == null ? 0L : summary.getDuration())
                        .setDataTransferred(summary.getDataTransferred()).setDataTransferredUncompressed(summary.getDataTransferredUncompressed())
                        .setSampleCount(1).setEvents(events));
                // A null scheduledRun flag counts as a run that was not scheduled.
                statistics.incRunCount().setLastRunFinish(je.getFinished(), Boolean.TRUE.equals(summary.getScheduledRun()))
                        .setUpdated(DatetimeUtils.getCurrentDatetime());
            }
            return gr.save(je);
        });
    }

    /**
     * Counts the execution's steps per state into its summary.
     */
    public void updateSummaryCounters(JobExecution jobExecution) throws JobExecutionServiceException {
        // Unlike reportExecutionProgress, the counts come from the steps stored in the database.
        // The planned count is the number of steps.
        Long id = jobExecution.getId();
        write(() -> {
            JobExecution je = gr.get(JobExecution.class, id);
            if (je == null) {
                return null;
            }
            List<JobExecutionStep> steps = gr.getMultipleByAttribute(JobExecutionStep.class, null, "jobExecution", je);
            Map<JobExecutionStep.STATE, Integer> states = new HashMap<>();
            for (JobExecutionStep step : steps) {
                // For example, steps in WAITING, RUNNING and SUCCEEDED give planned 3, waiting 1,
                // ok 1 and the rest 0; a RUNNING step counts only toward planned.
                states.merge(step.getState(), 1, Integer::sum);
            }
            je.getSummary()
                    .setVmPlannedCount(steps.size())
                    .setVmWaitingCount(count(states, JobExecutionStep.STATE.WAITING))
                    .setVmOkCount(count(states, JobExecutionStep.STATE.SUCCEEDED))
                    .setVmFailedCount(count(states, JobExecutionStep.STATE.FAILED))
                    .setVmStoppedCount(count(states, JobExecutionStep.STATE.STOPPED))
                    .setVmSkippedCount(count(states, JobExecutionStep.STATE.SKIPPED));
            return gr.save(je);
        });
    }

    /**
     * Work after a run ended: the job status follows the execution's final state, and the
     * inventory items the run changed are refreshed.
     */
    public void runPostJobTasks(Job job, JobExecution.STATE state, JobExecution.RUN_TYPE runType, Collection<String> diToUpdate,
            JobScheduleProperties schedule) {
        Job.STATUS status;
        // A missing final state is treated as a failure.
        if (state == null) {
            status = Job.STATUS.FAILED;
        } else {
            // The switch expression has no default, so adding a JobExecution.STATE constant stops
            // compilation until it is mapped. Runs that ended skipped or never left CREATED or
            // RUNNING put the job back to IDLE.
            status = switch (state) {
                case SUCCEEDED -> Job.STATUS.SUCCEEDED;
                case STOPPED -> Job.STATUS.STOPPED;
                case FAILED -> Job.STATUS.FAILED;
                case SKIPPED, CREATED, RUNNING -> Job.STATUS.IDLE;
            };
        }
        // A failed status update is only logged, so the changed inventory items are still
        // reported.
        try {
            jobService.updateStatus(job, status);
        } catch (Throwable t) {
            alerter.error(t);
        }
        // Here the changed inventory items are only written to the info log, together with the run
        // type and schedule name.
        if (diToUpdate != null && !diToUpdate.isEmpty()) {
            alerter.info("job " + job.getName() + " (" + runType + (schedule != null ? ", schedule " + schedule.getName() : "")
                    + ") changed inventory items " + diToUpdate);
        }
    }

    /**
     * The two latest executions of the job that were not skipped, newest first.
     */
    public List<JobExecution> getTwoLastExecutionsWithoutSkipped(Job job) throws JobExecutionServiceException {
        return read(() -> {
            Job localJob = gr.reattach(job);
            // All executions are loaded newest first by id, and the loop stops at the second one
            // that was not skipped. For example, ids 9 SKIPPED, 8, 7 SKIPPED, 6 give [8, 6]; a job
            // with fewer runs gives a shorter list.
            List<JobExecution> all = gr.getMultipleByAttribute(JobExecution.class, Restriction.desc("id"), "job", localJob);
            List<JobExecution> result = new ArrayList<>(2);
            for (JobExecution je : all) {
                if (je.getState() != JobExecution.STATE.SKIPPED) {
                    result.add(je);
                    if (result.size() == 2) {
                        break;
                    }
                }
            }
            return result;
        });
    }

    /**
     * Executions of the job started in [from, to] with their failed or stopped steps; executions
     * without such steps are left out.
     */
    public List<Pair<JobExecution, List<JobExecutionStep>>> getFailedStepsInDateRange(Job job, DateTime from, DateTime to) throws JobExecutionServiceException {
        return read(() -> {
            Job localJob = gr.reattach(job);
            List<Pair<JobExecution, List<JobExecutionStep>>> result = new ArrayList<>();
            for (JobExecution je : gr.getMultipleByAttribute(JobExecution.class, Restriction.asc("id"), "job", localJob)) {
                DateTime started = je.getStarted();
                // Both bounds are inclusive and a null bound is open. Executions without a start
                // time are always left out.
                if (started == null || (from != null && started.isBefore(from)) || (to != null && started.isAfter(to))) {
                    continue;
                }
                // One query per execution selects its FAILED and STOPPED steps in id order.
                List<JobExecutionStep> failed = gr.getMultipleByAttribute(JobExecutionStep.class, Restriction.asc("id"), "jobExecution", je,
                        "state", Arrays.asList(JobExecutionStep.STATE.FAILED, JobExecutionStep.STATE.STOPPED));
                if (!failed.isEmpty()) {
                    result.add(new ImmutablePair<>(je, failed));
                }
            }
            return result;
        });
    }

    /**
     * Removes all executions of the job with their steps.
     */
    public void removeByJob(Job job) throws JobExecutionServiceException {
        List<Long> removed = write(() -> {
            Job localJob = gr.reattach(job);
            List<Long> ids = new ArrayList<>();
            for (JobExecution je : gr.getMultipleByAttribute(JobExecution.class, null, "job", localJob)) {
                // Children are removed before their parents: steps first, then each site recovery
                // action's item executions before the action, and only then the execution.
                gr.removeByAttribute(JobExecutionStep.class, null, "jobExecution", je);
                // a site recovery run's action executions and their item executions refer to it
                for (SiteRecoveryActionExecution ae : gr.getMultipleByAttribute(SiteRecoveryActionExecution.class, null, "jobExecution", je)) {
                    gr.removeByAttribute(SiteRecoveryActionItemExecution.class, null, "siteRecoveryActionExecution", ae);
                    gr.remove(ae);
                }
                // The id is kept before removal so the event can list it after the transaction.
                ids.add(je.getId());
                gr.remove(je);
            }
            return ids;
        });
        // The event is sent after the write, and only when at least one execution was removed.
        if (!removed.isEmpty()) {
            alerter.eventInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobExecutionsRemovedEvent(removed));
        }
    }

    // ------------------------------------------------------------------------------ helpers

    private static Integer count(Map<JobExecutionStep.STATE, Integer> states, JobExecutionStep.STATE state) {
        Integer value = states.get(state);
        // A state with no entry counts as 0, so the summary never gets null counters.
        return value == null ? 0 : value;
    }

    private static void replace(List<Long> target, Collection<Long> values) {
        // Null keeps the current list; an empty collection clears it.
        if (values == null) {
            return;
        }
        target.clear();
        target.addAll(values);
    }

    /** One lock per running execution, for its progress writes. */
    private final Map<Long, Object> progressLocks = new java.util.concurrent.ConcurrentHashMap<>();

    private <T> T write(Work<T> work) throws JobExecutionServiceException {
        // A JobExecutionServiceException passes through unwrapped, while any other exception,
        // runtime ones included, is wrapped in a new JobExecutionServiceException.
        try {
            return gr.writeAndReturn(closure(work));
        } catch (JobExecutionServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new JobExecutionServiceException(e);
        }
    }

    private <T> T read(Work<T> work) throws JobExecutionServiceException {
        try {
            return gr.readAndReturn(closure(work));
        } catch (JobExecutionServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new JobExecutionServiceException(e);
        }
    }

    /**
     * Adapts Work to the resolver's closure. The unchecked cast holds because write and read
     * return the closure's result as the same T.
     */
    private static <T> ExecuteAndReturnClosure closure(Work<T> work) {
        return new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <U> U execute() throws Exception {
                return (U) work.run();
            }
        };
    }

    /**
     * Unlike Supplier, Work lets the lambdas in this class throw checked exceptions, which write
     * and read then wrap.
     */
    @FunctionalInterface
    private interface Work<T> {
        T run() throws Exception;
    }
}
