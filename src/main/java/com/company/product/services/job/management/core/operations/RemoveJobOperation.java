/*
 * Removes a job after confirming no other job depends on it, then handles its stored data and
 * schedules. `run` stops the job's runs and takes an exclusive delete lock. It then checks
 * `canRun` and resets the schedules of other jobs triggered by this job. Next it prepares either a
 * background task that removes target data or a list of target vids whose savepoints are kept by
 * retention. The job and its executions are deleted in one write transaction. Afterwards it
 * removes scheduling, queues the prepared tasks, clears alarms and posts `JobRemovedEvent`.
 * `canRun` can also be called alone and uses `GetDependentJobsOperation` to find blockers.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.JobSchedulePropertiesService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.CanRemoveJobResponse;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.events.JobRemovedEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class RemoveJobOperation extends AbstractJobManagementOperation {

    @Autowired
    private JobExecutionService jobExecutionService;

    @Autowired
    private EventService eventService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private GetDependentJobsOperation getDependentJobsOperation;

    @Autowired
    private ManageJobOperation manageJobOperation;

    @Autowired
    private JobOperationUtilityService jobOperationUtilityService;

    @Autowired
    protected EventRenderingService eventRenderingService;

    @Autowired
    private JobSchedulePropertiesService jobSchedulePropertiesService;

    @Autowired
    private SavepointService savepointService;

    /**
     * Job types that can be removed; `canRun` throws `FeatureNotSupportedException` for any other
     * type.
     */
    private static final Set<Job.TYPE> SUPPORTED_TYPES = CollectionUtils.set(
        Job.TYPE.BACKUP,
        Job.TYPE.REPLICATION,
        Job.TYPE.RECOVERY_VMS,
        Job.TYPE.BACKUP_COPY,
        Job.TYPE.FLASH_BOOT,
        Job.TYPE.REPLICA_FAILOVER,
        Job.TYPE.SITE_RECOVERY,
        Job.TYPE.REPLICA_FAILBACK,
        Job.TYPE.RECOVERY_VMS_FROM_TAPE,
        Job.TYPE.RECOVERY_ORACLE_DATABASE,
        Job.TYPE.REAL_TIME_REPLICATION,
        Job.TYPE.REAL_TIME_REPLICA_FAILOVER,
        Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE,
        Job.TYPE.FILE_LEVEL
    );

    /**
     * `keepPhysicalItems` chooses between deleting target data and keeping savepoints. A
     * schedule-reset lock refusal returns `CANNOT_LOCK`; a refused removal and every other failure
     * surface as `JobServiceException`.
     */
    public JobService.REMOVE_JOB_RESULT run(final Job job, boolean keepPhysicalItems) throws JobServiceException {
        LockResult lock = null;
        try {
            // All runs of the job are stopped, with `JOB_REMOVAL` as the reason, before the delete
            // lock is requested.
            jobExecutionService.stopJob(job, JobRunTask.STOP_TYPE.ALL, null, JobRunTask.STOP_REASON.JOB_REMOVAL,
                Lang.toKey("services.job.remove.stop.reason"));

            // The lock is held for the whole removal and released in `finally`, including on the
            // early return below.
            lock = lockService.lock(LockRequest.exclusive(job, DEFAULT_LOCK_OWNER, true, 3, 4_000, LockingConstants.LOCK_REASON.DELETE));
            LockUtils.assertLocked(lock);

            // `canRun` executes inside a read transaction, and its result is returned through the
            // closure's generic type.
            CanRemoveJobResponse canRemoveResponse = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) RemoveJobOperation.this.canRun(job);
                }
            });
            // This exception is itself wrapped by the outer catch.
            if (!canRemoveResponse.canRemove()) {
                throw new JobServiceException(Lang.get("services.job.cannot.remove"));
            }

            // Must run before deletion: other jobs whose schedules trigger on this job are reset
            // first. If their locks are refused, removal stops here with nothing deleted.
            JobService.REMOVE_JOB_RESULT resetResult = resetLinkedJobsSchedule(job);
            if (resetResult != JobService.REMOVE_JOB_RESULT.OK) {
                return resetResult;
            }

            // At most one of these two is filled: `closure` when data is removed,
            // `targetBoVidList` when it is kept.
            TaskClosure closure = null;
            List<String> targetBoVidList = null;
            if (!keepPhysicalItems) {
                closure = jobOperationUtilityService.createRemovalTaskForJobTargets(job, BackupObject.REMOVE_ACTION.REMOVE_JOB);
            }
            else {
                targetBoVidList = gr.readAndReturn(
                    new ExecuteAndReturnClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            return (T) jobOperationUtilityService.collectVidList(gr.reattach(job), false);
                        }
                    }
                );
            }
            // Prepared, like the target-removal task, while the job still exists, and queued only
            // after it is deleted.
            TaskClosure customStateRemovalClosure = jobOperationUtilityService.createRemovalTaskForJobCustomStates(job);

            // Read while the job still exists, so that `jobSchedulingService.remove` can use them
            // after the write transaction.
            List<JobScheduleProperties> jobScheduleProperties = jobSchedulePropertiesService.get(job);

            gr.write(
                () -> {
                    Job localJob = gr.reattach(job);

                    // The job's executions are removed in the same transaction as the job itself.
                    jobExecutionService.removeByJob(localJob);
                    gr.remove(localJob);
                }
            );

            // Scheduling cleanup runs after the write transaction, using the properties captured
            // earlier.
            jobSchedulingService.remove(job, jobScheduleProperties);

            // The removal runs as a queued background task under a system account and is named
            // after the job.
            if (closure != null) {
                final String taskName = Lang.get("services.job.task.remove.job.target", job.getName());
                taskExecutorService.queue(taskName, BasicAccountInfo.createSystem(), closure);
            } else if (targetBoVidList != null && !targetBoVidList.isEmpty()) {
                alerter.l7info("services.job.task.update.sp.job.retention");
                savepointService.keepForeverByJobRetention(targetBoVidList);
            }

            if (customStateRemovalClosure != null) {
                final String taskName = Lang.get("services.job.task.remove.job.custom.state", job.getName());
                taskExecutorService.queue(taskName, BasicAccountInfo.createSystem(), customStateRemovalClosure);
            }

            // cancel any outstanding alarms for this job
            eventService.clearJobAlarms(null, false, job.getId());

            // post an event that the job has been removed
            alerter.eventWarning(EventConstants.SOURCE.JOB, new JobRemovedEvent(job,
                eventRenderingService.describe(JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()), job.getHvType(), null)));

            return JobService.REMOVE_JOB_RESULT.OK;
        } catch (Throwable t) {
            throw new JobServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Groups the schedules of other jobs whose trigger item is this job's vid. For example, job B
     * with two such schedules and job C with one give {B: [s1, s2], C: [s3]}. It then requests two
     * `EDIT` locks together and resets exactly those schedules.
     */
    private JobService.REMOVE_JOB_RESULT resetLinkedJobsSchedule(Job job) throws Exception {
        Map<Job, List<JobScheduleProperties>> jobSchedulesMapToProcess = new HashMap<>();
        String excludeJobVid = InventoryTypeService.toVid(job);
        gr.read(
            () -> {
                Job excludeJob = gr.reattach(job);

                List<Job> allJobs = gr.getAll(Job.class);
                for (Job candidateJob: allJobs) {
                    // Skips the job being removed, compared by id.
                    if (excludeJob.getId().equals(candidateJob.getId())) {
                        continue;
                    }

                    for (JobScheduleProperties jobSchedule: candidateJob.getJobSchedules()) {
                        // Schedules with a null trigger item never match, since `equals(null)` is
                        // false.
                        if (!excludeJobVid.equals(jobSchedule.getTriggerItem())) {
                            continue;
                        }

                        if (!jobSchedulesMapToProcess.containsKey(candidateJob)) {
                            jobSchedulesMapToProcess.put(candidateJob, new ArrayList<>());
                        }
                        jobSchedulesMapToProcess.get(candidateJob).add(jobSchedule);
                    }
                }
            }
        );

        if (jobSchedulesMapToProcess.isEmpty()) {
            return JobService.REMOVE_JOB_RESULT.OK;
        }

        // One lock request per distinct dependent job.
        List<LockRequest> jobsToLock = new ArrayList<>(jobSchedulesMapToProcess.size());
        jobsToLock.addAll(jobSchedulesMapToProcess.keySet().stream()
            .map(candidateJob -> LockRequest.exclusive(candidateJob, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.EDIT))
            .toList());

        // If the container reports the locks as not granted, no schedule is reset and
        // `CANNOT_LOCK` is returned.
        LockContainer locks = lockService.lock(jobsToLock, null);
        if (locks.notGranted()) {
            return JobService.REMOVE_JOB_RESULT.CANNOT_LOCK;
        }

        try {
            for (Job candidate: jobSchedulesMapToProcess.keySet()) {
                manageJobOperation.resetSchedules(candidate, jobSchedulesMapToProcess.get(candidate));
            }
        } finally {
            // Locks are released even if a schedule reset throws.
            lockService.unlock(locks);
        }

        return JobService.REMOVE_JOB_RESULT.OK;
    }

    /**
     * Read-only transaction; because of `noRollbackFor`, a thrown exception doesn't mark it for
     * rollback.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public CanRemoveJobResponse canRun(Job job) throws JobServiceException {
        try {
            job = gr.reattach(job);
            if (!SUPPORTED_TYPES.contains(job.getType())) {
                throw new FeatureNotSupportedException();
            }

            // The candidate list holds only this job's vid.
            List<String> candidateItems = CollectionUtils.arl(InventoryTypeService.toVid(job));
            // Asks for jobs depending on this vid, excluding the job itself, with schedule
            // information included, across all job filters.
            GetDependentJobsRequest request = new GetDependentJobsRequest()
                .setVidList(candidateItems)
                .setExcludeJob(job)
                .setExcludeScheduleInfo(false)
                .setFilter(Job.FILTER_TYPE.ALL);

            GetDependentJobsResponse response = getDependentJobsOperation.run(request);

            // `allAreBlocking` compares counts: with one candidate, one blocking vid gives true
            // and none gives false.
            return new CanRemoveJobResponse()
                .setBlockingVidList(response.getBlockingVidList())
                .setBlockingJobs(response.getBlockingJobs())
                .setAllAreBlocking(response.getBlockingVidList().size() == candidateItems.size());
        } catch (Throwable t) {
            // Wraps every failure, including the unsupported-type exception, into
            // `JobServiceException`.
            throw new JobServiceException(t);
        }
    }
}
