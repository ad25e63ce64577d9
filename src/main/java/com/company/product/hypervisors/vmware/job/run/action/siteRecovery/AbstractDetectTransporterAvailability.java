/*
 * Checks that VMware transporters are available before a site recovery action runs, unless the job
 * type and action options allow detection to be deferred until the job starts. Subclasses only
 * decide which source objects are checked. The detection result, or a deferred-detection marker,
 * is stored in the action run context so later actions can read it. The outcome is reported as
 * succeeded, stopped or failed; a failure caused by a lack of transporters can be retried.
 */
package com.company.product.hypervisors.vmware.job.run.action.siteRecovery;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.job.run.action.transporter.VmwareTransporterSelectionService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.AbstractSiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.util.logging.Options;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Detect available transporters for given job
 */
abstract class AbstractDetectTransporterAvailability extends AbstractSiteRecoveryAction implements SupportsMainSiteRecoveryActionRun {

    @Autowired
    protected VmwareTransporterSelectionService vmwareTransporterSelectionService;
    @Autowired
    protected JobService jobService;

    /**
     * Detection runs when the action has no options of its own or when the job service says
     * automatic detection is needed at job start for this job type. Otherwise detection is skipped
     * and the deferred state is recorded instead.
     */
    @Override
    public RunSiteRecoveryActionResponse run(final RunSiteRecoveryActionRequest request) throws Exception {
        try {
            Job job = gr.reattach(request.getJobRunContext().getJob());
            SiteRecoveryAction action = gr.reattach(request.getSiteRecoveryActionWithDetails());
            // check if job has specific transporter detection step
            if (action.getOptions() == null || jobService.isAutomaticDetectionRequiredOnJobStart(job.getType(), action.getOptions())) {
                // The subclass hook supplies the objects to check, so one detection flow serves
                // every kind of recovery action.
                List<? extends SourceObject> sourceObjects = getSourceObjects(request);
                TransporterDetectionResponse detectionResponse = vmwareTransporterSelectionService.detectTransporters(new DetectTransportersRequest()
                        .setJob(job)
                        .setSiteRecoveryAction(request.getSiteRecoveryActionWithDetails())
                        .setHvType(CommonConstants.HvType.VMWARE)
                        .setActivity(request.getActionRunContext().getActivity())
                        .setSourceObjects(sourceObjects)
                        .setStopListener(createStopListener(request))
                );

                // The detection response is stored before its outcome is checked, so the state is
                // in the context even when the action then returns stopped or failed.
                request.getActionRunContext().addActionState(detectionResponse);
                if (detectionResponse.isStopped()) {
                    return RunSiteRecoveryActionResponse.stopped();
                } else if (!detectionResponse.hasAvailableTransporters()) {
                    // The missing transporter may become free later, so this failure allows a
                    // retry.
                    return RunSiteRecoveryActionResponse.failed(Lang.toKey("vmware.services.jobrunner.job.action.transporter"))
                            .setCanRetry(true);
                }
            } else {
                alerter.l7info(Options.prefixedBy(job), "vmware.services.jobrunner.job.action.transporter.deferred.detection");
                // A placeholder detection response is stored so that later steps still find a
                // detection state in the context when detection was skipped.
                request.getActionRunContext().addActionState(TransporterDetectionResponse.deferredDetection());
            }
            return RunSiteRecoveryActionResponse.succeeded();
        } catch (Throwable t) {
            // Every throwable, errors included, is logged and turned into a failed response, so
            // this method never throws despite its signature.
            alerter.error(t);
            return RunSiteRecoveryActionResponse.failed(t);
        }
    }

    /**
     * Returns the source objects whose transporter availability is checked; it is called only when
     * detection is not deferred.
     */
    abstract List<? extends SourceObject> getSourceObjects(RunSiteRecoveryActionRequest request);
}
