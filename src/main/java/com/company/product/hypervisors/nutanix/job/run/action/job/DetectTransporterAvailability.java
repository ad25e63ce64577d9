/*
 * Job action that checks whether transporters are available for a Nutanix backup, replication or
 * VM recovery job. It reattaches the job, rejects unsupported job types, then runs detection at
 * once through the Nutanix transporter selection service or records a deferred result, as the
 * job's type and options decide. Either way a detection response is stored as action state on the
 * run context, and the outcome becomes a stopped, retryable-failed or succeeded response.
 */
package com.company.product.hypervisors.nutanix.job.run.action.job;

import com.company.product.hypervisors.nutanix.job.run.action.transporter.NutanixTransporterSelectionService;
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
import org.springframework.stereotype.Component;

@Component(DetectTransporterAvailability.BEAN_NAME)
public class DetectTransporterAvailability extends AbstractJobAction implements SupportsMainRun {
    public static final String BEAN_NAME = "NutanixDetectTransporterAvailability";
    @Autowired
    protected NutanixTransporterSelectionService nutanixTransporterSelectionService;

    /**
     * Job types accepted by assertSupportedJob in run.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP,
            Job.TYPE.REPLICATION,
            Job.TYPE.RECOVERY_VMS,
            Job.TYPE.RECOVERY_VMS_FROM_TAPE
    );

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {

        try {
            JobRunContext jobRunContext = request.getContext();
            // The job from the context goes through gr.reattach, and the returned instance is used
            // from here on.
            Job job = gr.reattach(jobRunContext.getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            // Tape-based recovery jobs get a further check beyond the type set.
            assertSupportedRecoveryTapeBackupToVmJob(job);

            List<? extends SourceObject> sourceObjects = jobService.getSourceObjects(job);

            if (jobService.isAutomaticDetectionRequiredOnJobStart(job.getType(), job.getJobOptions())) {
                TransporterDetectionResponse detectionResponse = nutanixTransporterSelectionService.detectTransporters(new DetectTransportersRequest()
                        .setJob(job)
                        .setHvType(job.getHvType())
                        .setActivity(this.activity)
                        .setSourceObjects(sourceObjects)
                        .setStopListener(new DefaultStopListener() {
                            @Override
                            public boolean isStopped() {
                                return jobRunContext.isStopped();
                            }
                        }));

                // The response is stored before the checks below, so the context keeps it even
                // when the action stops or fails.
                jobRunContext.addActionState(detectionResponse);

                // Checked before availability, so a stopped run reports stopped and not failed.
                if (detectionResponse.isStopped()) {
                    return RunJobActionResponse.stopped();
                }

                if (!detectionResponse.hasAvailableTransporters()) {
                    // Marked retryable, so the failure can be retried.
                    return RunJobActionResponse.failed(Lang.toKey("nutanix.services.jobrunner.job.action.transporter")).setCanRetry(true);
                }
            } else {
                alerter.l7info(Options.prefixedBy(job), "nutanix.services.jobrunner.job.action.transporter.deferred.detection");
                // Stores the deferred marker, so the context holds a detection response in this
                // branch too.
                jobRunContext.addActionState(TransporterDetectionResponse.deferredDetection());
            }

            return RunJobActionResponse.succeeded();

        } catch (Throwable t) {
            // Any Throwable, including one thrown by the assertions, is logged and returned as a
            // failed response instead of propagating.
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // Fixed weight of 2, whatever the context.
        return 2;
    }
}
