/*
 * Stops the running VMware real-time replication jobs linked to a site recovery action, then posts
 * a warning event for each replicated VM once its job is no longer running. run switches to a
 * resolved account and then calls three steps in order. prepareJobMappings groups the context's
 * job objects into a map from job to source-to-target VID pairs. stopRealtimeReplicationJobs sends
 * one stop request per job, and handleRtrn3 polls until each job is idle and posts its events. All
 * three steps share that one map, and any exception inside the run-as block turns the result into
 * a failed site recovery.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.realtimeReplication;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.StopJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrn3;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.AbstractRunSiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every lookup of this bean name a new instance, so nothing held in fields
 * carries over between runs.
 */
@Component(SiteRecoveryStopRelatedRealtimeReplicationJobsAction.BEAN_NAME)
@Scope("prototype")
public class SiteRecoveryStopRelatedRealtimeReplicationJobsAction extends AbstractRunSiteRecoveryAction
        implements SupportsMainSiteRecoveryActionRun {
    public static final String BEAN_NAME = "SiteRecoveryStopRelatedRealtimeReplicationJobsAction";

    @Autowired
    private JobService jobService;
    @Autowired
    private RunAsService runAsService;
    @Autowired
    private JobExecutionService jobExecutionService;
    @Autowired
    private RealtimeReplicationJobService realtimeReplicationJobService;

    @Override
    public RunSiteRecoveryActionResponse run(
            final RunSiteRecoveryActionRequest request)
    {
        RunSiteRecoveryActionContext actionContext = request.getActionRunContext();

        // The steps below run under this account, which is derived from the job run's initiator
        // info.
        BasicAccountInfo accountInfo = realtimeReplicationJobService.getAccountSystemIfUserNotExist(request.getJobRunContext().getInitiatedByInfo());
        // An AtomicBoolean is used because the lambda can only capture effectively final locals,
        // so a plain boolean could not be set from inside it.
        AtomicBoolean isSuccess = new AtomicBoolean(true);

        try {
            // The inner catch takes every exception from the three steps and records failure. The
            // outer catch only sees what escapes runAsNoException itself, and returns a failed
            // site recovery at once.
            runAsService.runAsNoException(() -> {
                try {
                /**
                 * Create a mapping of jobs to their source and target VIDs
                 * Job -> sourceVid -> targetVid
                 */
                Map<Job, Map<String, String>> jobToSourceVidTargetVidMap = prepareJobMappings(actionContext);

                /**
                 * Stop the jobs
                 */
                stopRealtimeReplicationJobs(jobToSourceVidTargetVidMap);

                /**
                 * Handle RTRN3 event
                 */
                handleRtrn3(jobToSourceVidTargetVidMap, request);
                } catch (Exception e) {
                    // Catching InterruptedException clears the thread's interrupt flag, for
                    // example when Thread.sleep in handleRtrn3 is interrupted, so it is set again
                    // for code further up the stack.
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    alerter.error(e);
                    isSuccess.set(false);
                }
            }, accountInfo);
        } catch (Exception e) {
            alerter.error(e);
            return RunSiteRecoveryActionResponse.failedSiteRecovery();
        }

        // Both failure paths give failedSiteRecovery. run calls none of the base class's report or
        // handle methods, so no execution state is recorded from here.
        return (isSuccess.get())? RunSiteRecoveryActionResponse.succeeded() : RunSiteRecoveryActionResponse.failedSiteRecovery();
    }

    /**
     * Creates a mapping of jobs to their source and target VIDs
     */
	private Map<Job, Map<String, String>> prepareJobMappings(RunSiteRecoveryActionContext actionContext) {
		// Job objects of one job share an entry only if Job's equals and hashCode treat them as
		// equal.
		Map<Job, Map<String, String>> jobToSourceVidTargetVidMap = new HashMap<>();
        List<JobObject> realtimeReplicationJobObjects = actionContext.getRealtimeReplicationJobObjects();
        
        /**
         * Keep only running VMware real-time replication jobs
         */
        for (JobObject jobObject : realtimeReplicationJobObjects) {
        	Job job = jobObject.getJob();

        	// A job that fails any of the three checks is skipped, so it is neither stopped nor
        	// given events.
        	if (job.getStatus() != Job.STATUS.RUNNING ||
                job.getHvType() != CommonConstants.HvType.VMWARE ||
                job.getType() != Job.TYPE.REAL_TIME_REPLICATION) {
                continue;
            }
        	
        	// This groups VIDs per job. For example, objects (J, s1→t1) and (J, s2→t2) give J →
        	// {s1: t1, s2: t2}. A repeated source VID keeps the last target seen.
        	jobToSourceVidTargetVidMap.putIfAbsent(job, new HashMap<>());
        	Map<String, String> existingSourceVidTargetVidMap = jobToSourceVidTargetVidMap.get(job);
        	existingSourceVidTargetVidMap.put(jobObject.getSourceVid(), jobObject.getTargetVid());
        }
        
        // When nothing matches, the map is empty. Stopping then does nothing, and handleRtrn3
        // returns at once without sleeping.
        return jobToSourceVidTargetVidMap;
	}

    /**
     * Submits stop requests for the jobs
     * @param jobToSourceVidTargetVidMap A map of jobs to their source and target VIDs to stop
     * @throws JobServiceException 
     */
	private void stopRealtimeReplicationJobs(Map<Job, Map<String, String>> jobToSourceVidTargetVidMap) throws JobServiceException {
		// One stop request is sent per job. A JobServiceException from any call ends the loop, so
		// later jobs are not stopped, and run records failure.
		for (Map.Entry<Job, Map<String, String>> entry : jobToSourceVidTargetVidMap.entrySet()) {
    		Job job = entry.getKey();
    		Map<String, String> sourceVidTargetVidMap = entry.getValue();
    		List<String> sourceVidsOfRtr = new ArrayList<>(sourceVidTargetVidMap.keySet());

    		/**
             * Submit stop request
             */
            StopJobRequest stopJobRequest = (new StopJobRequest())
                    .setJobIds(new Long[] { job.getId() })
                    .setStopType(JobRunTask.STOP_TYPE.SPECIFIC)
                    .setReason(JobRunTask.STOP_REASON.SITE_RECOVERY_FAILOVER_ACTION)
                    .setReasonDescription(Lang.toKey(
                            "service.realtime.replication.stop.reason",
                            job.getName()));
            // Only the source VIDs collected for this job are sent, together with the SPECIFIC
            // stop type.
            stopJobRequest.setSourceVids(sourceVidsOfRtr.toArray(new String[] {}));
            // No wait happens here; the polling in handleRtrn3 checks each job until it is no
            // longer running.
            jobService.stop(stopJobRequest);
    	}
	}

    /**
     * Waits for the jobs to stop and then processes the event Rtrn3 for each source VID and target VID
     * @param jobsToSourceVidTargetVidMap A map of jobs to their source and target VIDs to stop
     * @param request The request to process
     * @throws InterruptedException 
     */
	private void handleRtrn3(Map<Job, Map<String, String>> jobsToSourceVidTargetVidMap, RunSiteRecoveryActionRequest request) throws InterruptedException {
        // This is a copy of the keys, so removing finished jobs leaves the shared map intact for
        // VID lookups. The loop ends when the set is empty or the request's stop listener reports
        // stopped. Jobs still running at that point get no events, and the method returns
        // normally.
        Set<Job> runningJobs = new HashSet<>(jobsToSourceVidTargetVidMap.keySet());

        /**
         * keep checking all remaining running jobs
         */
        while (!runningJobs.isEmpty() && !request.getStopListener().isStopped()) {
            /**
             * Update list of runningJobs
             */
            Iterator<Job> iterator = runningJobs.iterator();
            // The iterator allows jobs to be removed while looping without a
            // ConcurrentModificationException.
            while (iterator.hasNext()) {
                Job job = iterator.next();
                Map<String, String> sourceVidTargetVidMap = jobsToSourceVidTargetVidMap.get(job);
                // This is the same VID list that was sent in the stop request, so the running
                // check covers the same VMs.
                List<String> sourceVidsOfRtr = new ArrayList<>(sourceVidTargetVidMap.keySet());

                // checks if real time replication job is running among job executions and their VMs inclusively
                if (!jobExecutionService.isRunningNow(job, sourceVidsOfRtr)) {
                	// Events are posted before the job is removed. If posting throws, the whole
                	// wait ends and the exception reaches run.
                	processEventRtrn3(job, sourceVidTargetVidMap, request);
                    // After the last job is removed, the loop still sleeps once for 10000 ms (10
                    // seconds) before its condition ends it.
                    iterator.remove();
                }
            }

            /**
             * wait before next job status checking
             */
            Thread.sleep(10000);
        }
    }

	/**
	 * Creates and posts an EventRtrn3 for each source VID and target VID
	 * @param job The real-time replication job
	 * @param sourceVidTargetVidMap The map of source VIDs to target VIDs
	 * @param request The request to process
	 */
	private void processEventRtrn3(Job job, Map<String, String> sourceVidTargetVidMap, RunSiteRecoveryActionRequest request) {
		// One message and one warning event are produced per source-to-target pair, so a job with
		// three pairs yields three events.
		for (Map.Entry<String, String> entry : sourceVidTargetVidMap.entrySet()) {
			String sourceVid = entry.getKey();
			String targetVid = entry.getValue();
			
			Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceVid);
			Identifiable replicaVm = InventoryUtils.getExisting(gr, targetVid);
			// The recovery job is passed through gr.reattach again on every pair, not once per
			// call.
			Job recoveryJob = gr.reattach(request.getJobRunContext().getJob());

			// The informational message takes four arguments in order: the source name, the
			// replica name, the recovery job's VID and the recovery job's name.
			alerter.l7info(
			        "vmware.event.real.time.replication.rtrn3.text",
			        sourceItem.getName(),
			        replicaVm.getName(),
			        InventoryTypeService.toVid(recoveryJob),
			        recoveryJob.getName());

			// The event links the replication job, the recovery job, the source item and the
			// replica. It is posted as a warning alarm from the job-execution source.
			final BasicEvent event = new EventRtrn3(gr.reattach(job), recoveryJob, sourceItem, replicaVm);
            alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, event);
		}
	}
}
