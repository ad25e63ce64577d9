/*
 * Site recovery action item that links a failover to a running real-time replication job by
 * marking that job's current execution step as test mode. The main run copies the replication
 * object's target vid onto the site recovery object and saves it. Then, if the job is running now
 * for the source vid, it sets the test mode flag on the last RUNNING step and saves that step.
 * Cleanup clears the flag again when the main run failed, and otherwise hands the job and source
 * vid to the test cleanup info.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.realtimeReplication;

import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsCleanupSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

import static com.company.product.utils.CollectionUtils.arl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryFailoverUpdatedRealtimeReplicationJob")
@Scope("prototype")
public class FailoverUpdatedRealtimeReplicationJob extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun, SupportsCleanupSiteRecoveryActionItemRun {

  @Autowired
  private JobExecutionService jobExecutionService;
  @Autowired
  private JobExecutionStepService jobExecutionStepService;

  @Override
  public RunSiteRecoveryActionItemResponse run(final RunSiteRecoveryActionItemRequest request) {
    try {
      RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
      JobObject replicationSourceObject = actionItemContext.getReplicationJobObject();
      replicationSourceObject = gr.reattach(replicationSourceObject);
      SourceObject actionSourceObject = gr.reattach(request.getSiteRecoveryObject());
      // The site recovery object is saved with the replica's target vid before the job check, so
      // this copy happens even when the replication job is not running.
      actionSourceObject.setTargetVid(replicationSourceObject.getTargetVid());
      gr.save(actionSourceObject);
      Job job = gr.reattach(replicationSourceObject.getJob());
      boolean isRealtimeReplicationRunning = jobExecutionService.isRunningNow(job, arl(replicationSourceObject.getSourceVid()));
      if (isRealtimeReplicationRunning) {
        JobExecutionStep jobExecutionStep = jobExecutionStepService.getLastStepBySourceVidsAndStates(arl(replicationSourceObject.getSourceVid()), job, arl(JobExecutionStep.STATE.RUNNING));
        // When no RUNNING step is found, nothing is flagged and the run still succeeds.
        if (jobExecutionStep != null) {
          alerter.l7info("vmware.real.time.replication.failover.updated.rtr.job.true", new Object[0]);
          jobExecutionStep.setIsTestModeRunning(true);
          gr.save(jobExecutionStep);
        }
      }
      return RunSiteRecoveryActionItemResponse.succeeded();
    } catch (Throwable t) {
      alerter.error(t);
      return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
    }
  }

  /**
   * Uses the replication job object and job from the context without reattaching them, unlike run.
   */
  @Override
  public RunSiteRecoveryActionItemResponse runCleanupAfterMainRun(final RunSiteRecoveryActionItemRequest request) {
    RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
    JobObject jobObject = actionItemContext.getReplicationJobObject();
    Job job = jobObject.getJob();
    // After a failed main run, the test mode flag is set back to false on the last RUNNING step if
    // the job is still running; errors here are only logged.
    if (isRunActionFailed(request)) {
      try {
        boolean isRealtimeReplicationRunning = jobExecutionService.isRunningNow(job, arl(jobObject.getSourceVid()));
        if (isRealtimeReplicationRunning) {
          JobExecutionStep jobExecutionStep = jobExecutionStepService.getLastStepBySourceVidsAndStates(arl(jobObject.getSourceVid()), job, arl(JobExecutionStep.STATE.RUNNING));
          if (jobExecutionStep != null) {
            alerter.l7info("vmware.real.time.replication.failover.updated.rtr.job.false", new Object[0]);
            jobExecutionStep.setIsTestModeRunning(false);
            gr.save(jobExecutionStep);
          }
        }
      } catch (Throwable e) {
        alerter.error(e);
      }
    } else {
      // After a successful main run, the flag is left set and the job is recorded with the test
      // cleanup info under the source vid.
      getTestCleanupInfo(request).accountRtrJob(jobObject.getSourceVid(), job);
    }
    // Returns success on both branches, so a failure to clear the flag does not fail cleanup.
    return RunSiteRecoveryActionItemResponse.succeeded();
  }
}
