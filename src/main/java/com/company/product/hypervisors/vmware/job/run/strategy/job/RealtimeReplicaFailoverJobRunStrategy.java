/*
 * Builds the action lists for VMware realtime replica failover jobs, all created under the
 * recover-VM activity. The strategy registers itself at startup for that job type and VMware. The
 * main list locks the job, prepares execution steps, stops related realtime replication jobs and
 * then runs the steps. The post list applies edit changes, sends the report and runs the shared
 * lock, storage, state and executable actions again, reusing the same instances.
 */
package com.company.product.hypervisors.vmware.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.AbstractJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component("VmwareRealtimeReplicaFailoverJobRunStrategy")
public class RealtimeReplicaFailoverJobRunStrategy extends AbstractJobRunStrategy {
   
   @PostConstruct
   private void init() {
      // Registers the container-managed bean under this job type and VMware.
      jobRunnerService.register(Job.TYPE.REAL_TIME_REPLICA_FAILOVER, CommonConstants.HvType.VMWARE, (JobRunStrategy) beanFactory.getBean(beanName));
   }


   @Override
   public GetJobActionsResponse getJobActions(JobRunContext context) {
      final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_VM;
      JobAction lockJob = create(type, "LockJob");

      // action to update persistent storage information
      JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");


      JobAction declareJobState = create(type, "DeclareJobState");
      JobAction runLocalExecutable = create(type, "RunLocalExecutable");

      // Unlike the backup strategy, no transporter load, transporter availability or snapshot
      // actions are included. The related replication jobs are stopped right before
      // RunExecutionSteps.
      return new GetJobActionsResponse(

            CollectionUtils.arl(
                  (SupportsMainRun) lockJob,
                  (SupportsMainRun) create(type, "CreateExecutionSteps"),
                  (SupportsMainRun) declareJobState,
                  (SupportsMainRun) runLocalExecutable,
                  (SupportsMainRun) refreshStorageInfo,
                  (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                  (SupportsMainRun) create(type, "StopRelatedRealtimeReplicationJobsAction"),
                  (SupportsMainRun) create(type, "RunExecutionSteps")
                  ),
            CollectionUtils.arl(
                  (SupportsPostRun) create(type, "ApplyJobEditChanges"),
                  (SupportsPostRun) runLocalExecutable,
                  (SupportsPostRun) refreshStorageInfo,
                  (SupportsPostRun) declareJobState,
                  (SupportsPostRun) create(type, "SendJobReport"),
                  (SupportsPostRun) create(type, "RunIctAfterJobRun"),
                  (SupportsPostRun) lockJob,
                  (SupportsPostRun) create(type, "ApplySaveSlot")));
   }
}
