/*
 * Job-level action for backup, VM recovery and tape-to-VM recovery jobs that blocks until
 * AwsTransporterSelectionService reports the job's transporter deployments done. A stop listener
 * tied to the run context lets a job stop end the wait. The action succeeds when the wait returns,
 * and any throwable is logged and turned into a failed response.
 */
package com.company.product.hypervisors.aws.job.run.action.job;

import com.company.product.hypervisors.aws.job.run.transporter.AwsTransporterSelectionService;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.WaitForTransporterDeploymentsRequest;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(WaitForTransporterDeployment.BEAN_NAME)
@Scope("prototype")
public class WaitForTransporterDeployment extends AbstractJobAction implements SupportsMainRun {

  public static final String BEAN_NAME = "WaitForTransporterDeployment";

  @Autowired
  protected AwsTransporterSelectionService awsTransporterSelectionService;

  /**
   * Narrower than the detection action's set: replication and flash boot jobs fail the type check
   * here.
   */
  private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(//
       Job.TYPE.BACKUP, //
       Job.TYPE.RECOVERY_VMS, //
       Job.TYPE.RECOVERY_VMS_FROM_TAPE);

  @Override
  public RunJobActionResponse run(final RunJobActionRequest request) {
    try {
      JobRunContext jobRunContext = request.getContext();

      Job job = gr.reattach(jobRunContext.getJob());
      assertSupportedJob(job, SUPPORTED_JOB_TYPE);
      assertSupportedRecoveryTapeBackupToVmJob(job);

      // Success depends only on this call returning without throwing; nothing it returns is
      // examined.
      awsTransporterSelectionService.waitForTransporterDeployments(new WaitForTransporterDeploymentsRequest()
           .setJob(job).setStopListener(new DefaultStopListener() {

             // Lets the selection service notice a stop on the job run while it waits.
             @Override
             public boolean isStopped() {
               return jobRunContext.isStopped();
             }
           }));

      return RunJobActionResponse.succeeded();
    } catch (Throwable t) {
      alerter.error(t);
      return RunJobActionResponse.failed(t);
    }
  }

  @Override
  public int getRunWeight(JobRunContext jobRunContext) {
    // Fixed weight of 2 whatever the run context holds.
    return 2;
  }
}
