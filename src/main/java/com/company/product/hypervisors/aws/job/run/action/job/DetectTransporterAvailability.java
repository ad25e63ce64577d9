/*
 * Job-level action that checks transporter availability for backup, replication, VM recovery,
 * flash boot and tape-to-VM recovery jobs. It asks jobService whether detection is needed when the
 * job starts. If so, it calls AwsTransporterSelectionService for the job's source objects, passing
 * a stop listener tied to the run context. It then stores the detection response in the context
 * and maps a stopped or empty result to a stopped or retriable failed response. Otherwise it
 * stores a deferred-detection marker and succeeds, and any throwable becomes a failed response.
 */
package com.company.product.hypervisors.aws.job.run.action.job;

import com.company.product.hypervisors.aws.job.run.transporter.AwsTransporterSelectionService;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(DetectTransporterAvailability.BEAN_NAME)
@Scope("prototype")
public class DetectTransporterAvailability extends AbstractJobAction implements SupportsMainRun {

  /**
   * Spring registers the component under this name, and prototype scope gives a new instance each
   * time the bean is requested.
   */
  public static final String BEAN_NAME = "AwsDetectTransporterAvailability";

  @Autowired
  protected AwsTransporterSelectionService awsTransporterSelectionService;

  /**
   * Job types this action accepts; run checks the reattached job against this set before any
   * source objects are read.
   */
  private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(//
       Job.TYPE.BACKUP, //
       Job.TYPE.REPLICATION, //
       Job.TYPE.RECOVERY_VMS, //
       Job.TYPE.FLASH_BOOT, //
       Job.TYPE.RECOVERY_VMS_FROM_TAPE);

  @Override
  public RunJobActionResponse run(final RunJobActionRequest request) {
    try {
      JobRunContext jobRunContext = request.getContext();

      Job job = gr.reattach(jobRunContext.getJob());
      assertSupportedJob(job, SUPPORTED_JOB_TYPE);
      assertSupportedRecoveryTapeBackupToVmJob(job);

      List<? extends SourceObject> sourceObjects = jobService.getSourceObjects(job);

      // The choice between detecting now and deferring depends only on the job type and the job
      // options.
      if (jobService.isAutomaticDetectionRequiredOnJobStart(job.getType(), job.getJobOptions())) {
        TransporterDetectionResponse detectionResponse = awsTransporterSelectionService
             .detectTransporters(
                  new DetectTransportersRequest().setJob(job).setHvType(job.getHvType()).setActivity(activity)
                       .setSourceObjects(sourceObjects).setStopListener(new DefaultStopListener() {

                         // Polled by the selection service so that a stop request on the job run
                         // also ends detection in progress.
                         @Override
                         public boolean isStopped() {
                           return jobRunContext.isStopped();
                         }
                       }));

        // The response is stored before the stopped and availability checks, so the context holds
        // the outcome even when the action returns stopped or failed.
        jobRunContext.addActionState(detectionResponse);

        // Checked first so that an interrupted detection is reported as stopped rather than as a
        // missing-transporter failure.
        if (detectionResponse.isStopped()) {
          return RunJobActionResponse.stopped();
        }

        // No usable transporter fails the action with a localized message key and marks it
        // retriable.
        if (!detectionResponse.hasAvailableTransporters()) {
          // fail job
          return RunJobActionResponse//
               .failed(Lang.toKey("aws.services.jobrunner.job.action.transporter"))//
               .setCanRetry(true);
        }
      } else {
        alerter
             .l7info(Options.prefixedBy(job), "aws.services.jobrunner.job.action.transporter.deferred.detection");
        // In the deferred branch the context still receives a TransporterDetectionResponse, a
        // marker instead of real results.
        jobRunContext.addActionState(TransporterDetectionResponse.deferredDetection());
      }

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
