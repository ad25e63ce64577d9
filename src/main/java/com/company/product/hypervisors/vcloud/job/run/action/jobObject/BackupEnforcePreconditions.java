/*
 * Runs the last backup precondition checks for one job object and turns the first unmet one into a
 * failed or skipped response. It asserts the job is a backup, reattaches the source object through
 * gr and looks up its existing inventory item. It then runs the ICT check, the repository
 * attachment check and, when a target is set, the target backup check, in that order. Any
 * throwable along the way goes to the alerter and becomes a retryable failure.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackupJob;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Checks final job object backup preconditions and fails if they are not met
 */
@Component(BackupEnforcePreconditions.BEAN_NAME)
@Scope("prototype")
public class BackupEnforcePreconditions extends AbstractEnforcePreconditionsForBackupJob {

  public static final String BEAN_NAME = "VcloudBackupEnforcePreconditionsAfterLock";
  /**
   * BACKUP is the only type in the set passed to assertSupportedJob.
   */
  private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

  @Override
  public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
    try {
      JobObjectRunContext jobObjectRunContext = request.getContext();
      // get job
      Job job = jobObjectRunContext.getJob();
      // check supported
      assertSupportedJob(job, SUPPORTED_JOB_TYPE);
      // get source object
      SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
      // preconditions
      Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
      RunIctOnSourceObjectResponse response = runIctOnJobObject(sourceObject, job, sourceItem, jobObjectRunContext);
      // FAIL gives a failed response and SKIP a skip-run response; both carry the ICT reason key
      // and the ICT response's retry flag. Any other run value falls through to the repository
      // check.
      if (response.getRun() == RunIctOnSourceObjectResponse.RUN.FAIL) {
        return RunJobObjectActionResponse.failed().setCanRetry(response.shouldRetry()).setReason(Lang.toKey("services.jobrunner.jo.action.preconditions.reason.ict"));
      } else if (response.getRun() == RunIctOnSourceObjectResponse.RUN.SKIP) {
        return RunJobObjectActionResponse.skipRun().setCanRetry(response.shouldRetry()).setReason(Lang.toKey("services.jobrunner.jo.action.preconditions.reason.ict"));
      }
      // check repository attached, issue alarm if it's not.
      if (!checkAndAlarmRepoAttached(job, sourceObject.getSourceVid(), getTargetStorageVid(jobObjectRunContext), true)) {
        // A detached or inconsistent repository is reported as not retryable, unlike the catch-all
        // failure below.
        return RunJobObjectActionResponse.failed().setReason(Lang.toKey("services.jobrunner.jo.action.reason.target.br.detached.or.inconsistent")).setCanRetry(false);
      }
      // The target backup check runs only when a target vid is set. Its result does not change the
      // response, so only a throw from it can stop the success below.
      if (sourceObject.getTargetVid() != null) {
        checkTargetBackup(job, sourceObject);
      }
      return RunJobObjectActionResponse.succeeded();
    } catch (Throwable t) {
      alerter.error(t);
      return RunJobObjectActionResponse.failed(t).setCanRetry(true);
    }
  }

}
