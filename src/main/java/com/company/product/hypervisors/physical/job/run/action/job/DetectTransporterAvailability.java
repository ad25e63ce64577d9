/*
 * Job action that checks, before a physical flash-boot or VM recovery runs, whether transporters
 * can serve the job's source objects. When the job service requires detection at job start, it
 * runs detection through the physical selection service and stores the response in the run
 * context. It then stops, or fails with retry allowed, if no transporter is free. Otherwise it
 * stores a deferred-detection state instead. Any exception or error is logged and turned into a
 * failed response.
 */
package com.company.product.hypervisors.physical.job.run.action.job;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.job.run.action.transporter.PhysicalTransporterSelectionService;
import com.company.product.services.core.model.Identifiable;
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

/**
 * Prototype scope means each injection or lookup gets a new instance, found by BEAN_NAME.
 */
@Component(DetectTransporterAvailability.BEAN_NAME)
@Scope("prototype")
public class DetectTransporterAvailability extends AbstractJobAction implements SupportsMainRun {

    public static final String BEAN_NAME = "PhysicalDetectTransporterAvailability";

    @Autowired
    protected PhysicalTransporterSelectionService physicalTransporterSelectionService;

    @Override
    public int getRunWeight(final JobRunContext jobRunContext) {
        return 2;
    }

    /**
     * Job types this action accepts. assertSupportedJob rejects any other type, and the catch
     * block turns that into a failed response.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.FLASH_BOOT,
            Job.TYPE.RECOVERY_VMS,
            Job.TYPE.RECOVERY_VMS_FROM_TAPE);

    @Override
    public RunJobActionResponse run(final RunJobActionRequest request) {
        try {
            final JobRunContext jobRunContext = request.getContext();
            final Job job = gr.reattach(jobRunContext.getJob());

            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            final List<? extends SourceObject> sourceObjects = getSourceObjects(job);

            // Whether detection happens now or is deferred depends on the job's type and options.
            if (jobService.isAutomaticDetectionRequiredOnJobStart(job.getType(), job.getJobOptions())) {
                final TransporterDetectionResponse detectionResponse = physicalTransporterSelectionService.detectTransporters(
                                new DetectTransportersRequest()
                                        .setJob(job)
                                        .setHvType(CommonConstants.HvType.VMWARE)
                                        .setActivity(activity)
                                        .setSourceObjects(sourceObjects)
                                        .setStopListener(new DefaultStopListener() {
                                            @Override
                                            public boolean isStopped() {
                                                return jobRunContext.isStopped();
                                            }
                                        }));

                // The response is stored before its outcome is checked, so the context holds it
                // even when this action stops or fails.
                jobRunContext.addActionState(detectionResponse);
                if (detectionResponse.isStopped()) {
                    return RunJobActionResponse.stopped();
                } else if (!detectionResponse.hasAvailableTransporters()) {
                    // Returns a message key rather than translated text, and allows the run to
                    // retry.
                    return RunJobActionResponse
                            .failed(Lang.toKey("physical.services.jobrunner.job.action.transporter"))
                            .setCanRetry(true);
                }
            } else {
                // Set the DeferredDetection state
                alerter.l7info(Options.prefixedBy(new Identifiable[]{job}),
                        "physical.services.jobrunner.job.action.transporter.deferred.detection");

                // Stored in place of a real detection response, to record that detection was
                // deferred.
                jobRunContext.addActionState(TransporterDetectionResponse.deferredDetection());
            }

            return RunJobActionResponse.succeeded();
        } catch (final Throwable t) {
            // Catching Throwable means errors as well as exceptions end in a failed response
            // rather than escaping the action.
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    private List<? extends SourceObject> getSourceObjects(final Job job) {
        // Source objects come straight from jobService, with no filtering here.
        return jobService.getSourceObjects(job);
    }
}
