/*
 * Run step that stops running real-time replication jobs whose replica VMs are the source VMs of
 * this job's failover steps, and waits until they have stopped. It gathers failover source vids
 * from the execution step state and matches them against the target vids of each running
 * replication job. For each match it tries an exclusive lock keyed on the replica. Pairs it cannot
 * lock are dropped and their blocking locks are published to the run context. Jobs that keep at
 * least one locked pair get a stop request limited to those source vids. It then polls every 10
 * seconds until the jobs stop or this run is stopped, raising an event per pair as each job stops,
 * and releases every granted lock in the finally block.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.actions;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.StopJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrn3;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.CollectionUtils;
import com.nakivo.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("StopRelatedRealtimeReplicationJobsAction")
@Scope("prototype")
public class StopRelatedRealtimeReplicationJobsAction extends AbstractJobAction implements SupportsMainRun {
    public static final String BEAN_NAME = "StopRelatedRealtimeReplicationJobsAction";

    @Autowired
    private JobService jobService;
    @Autowired
    private RunAsService runAsService;
    @Autowired
    private JobExecutionService jobExecutionService;
    @Autowired
    private RealtimeReplicationJobService realtimeReplicationJobService;
    @Autowired
    private LockService lockService;

    @Override
    public RunJobActionResponse run(final RunJobActionRequest request) {

        // An early stop returns before any lock is taken or job is stopped.
        if (request.getContext().isStopped()) {
            return RunJobActionResponse.stopped();
        }
        // Only granted locks go here; the finally block releases exactly these, whether the run
        // succeeds, fails or throws.
        List<LockContainer> replicaLockContainers = new ArrayList<>();
        // Keyed by lock identifier; holds the containers for locks that were not granted, so they
        // can be handed to the run context.
        Map<String, LockContainer> blockedIdToLockContainer = new HashMap<>();
        JobRunContext jobRunContext = request.getContext();
        // The work below runs under this account through runAsService.
        BasicAccountInfo accountInfo = realtimeReplicationJobService.getAccountSystemIfUserNotExist(request.getContext().getInitiatedByInfo());
        AtomicBoolean isSuccess = new AtomicBoolean(true);

        try {
            runAsService.runAsNoException(() -> {
                ExecutionStepState executionSteps = jobRunContext.getActionState(ExecutionStepState.class);
                Map<String, ExecutionStepMetadata> jobObjectToStep = executionSteps.getJobObjectToStep();
                List<String> sourceVidsOfFailover = new ArrayList<>();
                // Only steps with RUN_TYPE.RUN contribute; other step types add nothing, and if
                // none match the lambda returns without querying jobs.
                for (String soVid : jobObjectToStep.keySet()) {
                    ExecutionStepMetadata stepMetadata = jobObjectToStep.get(soVid);
                    // check if step type is failover
                    if (ExecutionStepMetadata.RUN_TYPE.RUN == stepMetadata.getRunType()) {
                        sourceVidsOfFailover.add(stepMetadata.getSrcInfo().getVid());
                    }
                }
                if (sourceVidsOfFailover.isEmpty()) {
                    return;
                }
                List<Job> realtimeReplicationIsRunningJobs = jobService.getRealtimeReplicationIsRunningJobs();
                Map<Job, Map<String, String>> jobToSourceVidTargetVidMap = new HashMap<>();
                for (Job job : realtimeReplicationIsRunningJobs) {
                    job = gr.reattach(job);
                    // Loaded through getJobObjects, which reattaches the job and its objects
                    // inside gr.readAndReturn.
                    List<JobObject> jobObjects = getJobObjects(job);
                    // is there any VM that we are failovering which is in this real-time replication job?
                    Map<String, String> sourceVidTargetVidMapOfRtr = getSourceVidTargetVidMapOfRtr(sourceVidsOfFailover, jobObjects);
                    if (sourceVidTargetVidMapOfRtr.isEmpty()) {
                        continue;
                    }
                    // A separate copy of the matched source vids, kept in step with the map so it
                    // ends up listing the sources passed to the stop request.
                    ArrayList<String> sourceVidsOfRtr = new ArrayList<>(sourceVidTargetVidMapOfRtr.keySet());
                    // All locks for this job share one owner built from the replication job.
                    LockOwner lockOwner = LockOwner.create(job);
                    Iterator<Map.Entry<String, String>> rtrEntryIterator = sourceVidTargetVidMapOfRtr.entrySet().iterator();
                    while (rtrEntryIterator.hasNext()) {
                        Map.Entry<String, String> rtrSrcToTargetEntry = rtrEntryIterator.next();
                        String rtrSrcVid = rtrSrcToTargetEntry.getKey();
                        String rtrTargetVid = rtrSrcToTargetEntry.getValue();
                        String lockIdentifier = RealtimeReplicationUtils.getFailoverReplicaLockIdentifier(rtrTargetVid);

                        // Exclusive lock keyed by an identifier derived from the replica's target
                        // vid, with the two nullable arguments left null; a refusal from
                        // lockService shows up as a container that is not granted.
                        LockRequest lockRequest = LockRequest.exclusive(lockIdentifier, lockOwner, null, null, LockingConstants.LOCK_REASON.REALTIME_REPLICA_FAILOVER_JOB_RUN);
                        LockResult lockResult = lockService.lock(lockRequest);
                        LockContainer targetLockContainer = new LockContainer(CollectionUtils.arl(lockResult), lockResult.getFirstBlockingLockInfo());
                        // A blocked pair is removed through the iterator and from sourceVidsOfRtr,
                        // so that replica is neither stopped nor watched, and only its blocker is
                        // recorded.
                        if (targetLockContainer.notGranted()) {
                            blockedIdToLockContainer.put(lockIdentifier, targetLockContainer);
                            rtrEntryIterator.remove();
                            sourceVidsOfRtr.remove(rtrSrcVid);
                            continue;
                        }
                        replicaLockContainers.add(targetLockContainer);
                    }
                    // If every pair of this job was blocked, the job is not stopped and is not
                    // added to the watch map.
                    if (sourceVidTargetVidMapOfRtr.isEmpty()) {
                        continue;
                    }
                    jobToSourceVidTargetVidMap.put(job, sourceVidTargetVidMapOfRtr);

                    StopJobRequest stopJobRequest = new StopJobRequest()
                            .setJobIds(new Long[]{job.getId()})
                            .setStopType(JobRunTask.STOP_TYPE.SPECIFIC)
                            .setReason(JobRunTask.STOP_REASON.REAL_TIME_FAILOVER_ACTION)
                            .setReasonDescription(Lang.toKey("service.realtime.replication.stop.reason", job.getName()));
                    // Limits the stop to the source vids whose replicas were locked; other VMs in
                    // the same replication job are not stopped by this request.
                    stopJobRequest.setSourceVids(sourceVidsOfRtr.toArray(new String[0]));
                    jobService.stop(stopJobRequest);
                }

                // Blocking locks are published even when the map is empty, replacing whatever the
                // context held.
                request.getContext().setIdToLockContainer(blockedIdToLockContainer);
                // A key-set view, so iterator.remove below also removes the job's entry from
                // jobToSourceVidTargetVidMap.
                Set<Job> runningJobs = jobToSourceVidTargetVidMap.keySet();
                // The loop ends when every watched job has stopped for its sources or this run is
                // stopped; a stop leaves the remaining jobs unchecked.
                while (!runningJobs.isEmpty() && !request.getContext().isStopped()) {
                    //check if logical jobs is still running
                    Iterator<Job> iterator = runningJobs.iterator();
                    while (iterator.hasNext()) {
                        Job job = iterator.next();
                        Map<String, String> sourceVidTargetVidMap = jobToSourceVidTargetVidMap.get(job);
                        List<String> sourceVidsOfRtr = new ArrayList<>(sourceVidTargetVidMap.keySet());
                        // Checks only the watched source vids, so the job counts as stopped once
                        // those sources are no longer running, even if it still runs others.
                        boolean jobIsRunning = jobExecutionService.isRunningNow(job, sourceVidsOfRtr);
                        if (!jobIsRunning) {
                            // For each stopped pair, an info message and an EventRtrn3 warning
                            // name the source VM, the replica VM and this recovery job.
                            for (Map.Entry<String, String> sourceVidTargetVidEntry : sourceVidTargetVidMap.entrySet()) {
                                Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceVidTargetVidEntry.getKey());
                                Identifiable replicaVm = InventoryUtils.getExisting(gr, sourceVidTargetVidEntry.getValue());
                                Job recoveryJob = gr.reattach(request.getContext().getJob());
                                alerter.l7info("vmware.event.real.time.replication.rtrn3.text",
                                        sourceItem.getName(), replicaVm.getName(),
                                        InventoryTypeService.toVid(recoveryJob), recoveryJob.getName()
                                );

                                BasicEvent event = new EventRtrn3(gr.reattach(job), recoveryJob, sourceItem, replicaVm);
                                alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, event);
                            }
                            iterator.remove();
                        }
                    }
                    // Sleeps 10000 ms, so each pass re-checks the watched jobs once every 10
                    // seconds.
                    Thread.sleep(10000);
                }
            }, accountInfo);
        } catch (Exception e) {
            // Any exception that leaves runAsService is reported and yields a failed response; the
            // finally block still releases the granted locks.
            alerter.error(e);
            return RunJobActionResponse.failed();
        } finally {
            for (LockContainer lockContainer : replicaLockContainers) {
                lockService.unlock(lockContainer);
            }
        }

        // Checked after the locks are released, so a run stopped during the wait reports stopped
        // rather than succeeded.
        if (request.getContext().isStopped()) {
            return RunJobActionResponse.stopped();
        }
        if (isSuccess.get()) {
            return RunJobActionResponse.succeeded();
        }
        return RunJobActionResponse.failed();
    }

    /**
     * Keeps a job object whose target vid is a failover source and maps its source vid to that
     * target vid. For example, failover sources [v2] with objects s1→v2 and s3→v4 give {s1: v2}.
     * When two objects share a source vid, the later one overwrites the earlier.
     */
    private Map<String, String> getSourceVidTargetVidMapOfRtr(final List<String> sourceVidsOfFailover, final List<JobObject> jobObjects) {
        Map<String, String> sourceVidTargetVidMap = new HashMap<>();
        for (JobObject jobObject : jobObjects) {
            if (sourceVidsOfFailover.contains(jobObject.getTargetVid())) {
                sourceVidTargetVidMap.put(jobObject.getSourceVid(), jobObject.getTargetVid());
            }
        }
        return sourceVidTargetVidMap;
    }

    /**
     * The job is reattached inside the closure given to gr.readAndReturn and its objects are
     * reattached there; the result is cast to a list of JobObject without a check.
     */
    private List<JobObject> getJobObjects(final Job item) throws Exception {
        return (List<JobObject>) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                Job itemInfo = gr.reattach(item);
                return (T) gr.reattach(itemInfo.getObjects());
            }
        });
    }

    @Override
    public int getRunWeight(final JobRunContext jobRunContext) {
        // A fixed weight of 0, whatever the context holds.
        return 0;
    }
}
