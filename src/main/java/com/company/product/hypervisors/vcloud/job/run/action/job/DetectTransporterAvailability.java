/*
 * Main-run action for backup, recovery and flash-boot jobs that finds out whether transporters are
 * available before the job goes on. Jobs whose sources are all vApps are skipped. When the job
 * needs automatic detection at start, it calls the vCloud selection service with a stop listener
 * tied to the run context, stores the response in the context, and returns stopped, a retryable
 * failure or success from it. Otherwise it logs that detection is deferred and stores a deferred
 * marker, so in both branches the context gets a detection state.
 */
package com.company.product.hypervisors.vcloud.job.run.action.job;

import com.company.product.hypervisors.vcloud.job.run.action.transporter.VcloudTransporterSelectionService;
import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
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

    public static final String BEAN_NAME = "VcloudDetectTransporterAvailability";

    @Autowired
    protected VcloudTransporterSelectionService vcloudTransporterSelectionService;

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            //
            Job.TYPE.BACKUP,
            Job.TYPE.RECOVERY_VMS,
            Job.TYPE.FLASH_BOOT
            //
    );

    @Override
    public RunJobActionResponse run(final RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            Job job = gr.reattach(jobRunContext.getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            List<? extends SourceObject> sourceObjects = jobService.getSourceObjectsIncludeChildren(job);
            // When every source is a vApp there is nothing for detection to do, and the action is
            // skipped.
            if (VcloudJobUtils.areAllSourceObjectsVapp(sourceObjects)) {
                return RunJobActionResponse.skipped();
            }

            if (jobService.isAutomaticDetectionRequiredOnJobStart(job.getType(), job.getJobOptions())) {
                TransporterDetectionResponse detectionResponse = vcloudTransporterSelectionService.detectTransporters(new DetectTransportersRequest()
                        .setJob(job)
                        .setHvType(job.getHvType())
                        .setActivity(activity)
                        .setSourceObjects(sourceObjects)
                        .setStopListener(new DefaultStopListener() {
                            @Override
                            public boolean isStopped() {
                                return jobRunContext.isStopped();
                            }
                        }));
                // The response is stored before its outcome is checked, so it stays in the context
                // even when this action then returns stopped or failed.
                jobRunContext.addActionState(detectionResponse);

                // Stopped is checked first, so a stopped detection returns stopped even when no
                // transporters were found.
                if (detectionResponse.isStopped()) {
                    return RunJobActionResponse.stopped();
                } else if (!detectionResponse.hasAvailableTransporters()) {
                    // A missing transporter is marked retryable, unlike the failure returned from
                    // the catch block.
                    return RunJobActionResponse.failed(Lang.toKey("vcloud.services.jobrunner.job.action.transporter")).setCanRetry(true);
                }
            } else {
                alerter.l7info(Options.prefixedBy(job), "vcloud.services.jobrunner.job.action.transporter.deferred.detection");
                jobRunContext.addActionState(TransporterDetectionResponse.deferredDetection());
            }
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            // Any error during the check or detection is reported and returned as a non-retryable
            // failed response.
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // The run weight is a constant 2, twice that of RefreshEntitiesInfo.
        return 2;
    }
}
