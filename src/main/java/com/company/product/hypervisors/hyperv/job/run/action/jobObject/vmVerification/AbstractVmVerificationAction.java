/*
 * Holds the shared boot-check logic for job-object actions that verify a VM. runVmVerification
 * reads RTO, delay and verification type from the job options, waits for the guest OS through
 * VmVerificationService, and maps the wait result onto the execution step's verification state. A
 * stop marks the step STOPPED. A boot timeout, or a boot without available tools, raises an error
 * event through the inherited alerter and marks it FAILED. Availability marks it SUCCEEDED, after
 * an optional screenshot. Subclasses resolve the VM and Hyper-V service, call runVmVerification,
 * and read the outcome back from the step.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.vmVerification;

import com.company.product.hypervisors.hyperv.job.run.action.vmVerification.VmVerificationService;
import com.company.product.hypervisors.hyperv.util.WaitForIntegrationToolsAvailableResponse;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError144;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError145;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.services.HypervService;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractVmVerificationAction extends AbstractJobObjectAction implements
        SupportsMainJoRun {

	@Autowired
	protected JobExecutionStepService jobExecutionStepService;

    @Autowired
    protected VmVerificationService vmVerificationService;

    /**
     * The outcome is written only to the step's verification state, not returned. Exceptions from
     * the wait, the screenshot or a state update propagate to the caller.
     */
    protected void runVmVerification(Job job, JobObjectRunListener jobObjectRunListener, Identifiable srcInfo,
                                     JobExecutionStep step, Msvm_ComputerSystem vm, HypervService hypervService)
            throws Exception {

        JobOptions jobOptions = job.getJobOptions();
        Integer rto = jobOptions.getVmVerificationRto();
        Integer delay = jobOptions.getVmVerificationDelay();
        JobOptions.VM_VERIFICATION_TYPE type = job.getJobOptions().getVmVerificationType();

        ProgressListener progressListener = jobObjectRunListener.getProgressListener();
        // rto and delay are passed exactly as read from the options, so null values reach the
        // service unchanged.
        WaitForIntegrationToolsAvailableResponse waitResponse = vmVerificationService.waitForOsBoot(
                progressListener, vm, rto, delay);
        switch (waitResponse.getResult()) {
            // A stop is recorded as its own state and raises no alert.
            case STOPPED:
            	jobExecutionStepService.updateVerificationState(
            			step, JobExecutionStep.VERIFICATION_STATE.STOPPED);
                break;
            // The OS did not boot within the wait: raise error 145 and fail the step.
            case OS_BOOT_TIMEOUT:

                alerter.alarmError(
                        EventConstants.SOURCE.JOB_EXECUTION,
                        new EventError145(job, srcInfo, describe(job)));
                markVerificationFailed(step);
                break;
            // The OS booted but the result is not AVAILABLE, so error 144 carries the localized
            // tools name, the not-available-or-outdated reason and the verification type before
            // the step is failed.
            case OS_BOOTED:
                String integrationSoftwareName = Lang
                        .get("hyperv.services.jobrunner.job.action.vv.tools");
                I18nKey reason = Lang.toKey("notification.error144.text.tools.not.available.outdate");
                EventError144 event = new EventError144(job,
                        integrationSoftwareName, srcInfo, describe(job), reason, type);

                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
                        event);
                markVerificationFailed(step);
                break;
            case AVAILABLE:
                // A screenshot is taken only for the screenshot verification type, and its path is
                // stored on the step before the state becomes SUCCEEDED.
                if (JobOptions.VM_VERIFICATION_TYPE.SCREENSHOT_VERIFICATION == type) {
                    File file = vmVerificationService.makeScreenshot(hypervService, vm);
                    jobExecutionStepService.updateScreenshotPath(step, file);
                }
                jobExecutionStepService.updateVerificationState(
                        step, JobExecutionStep.VERIFICATION_STATE.SUCCEEDED);
                break;
            // Any other result value aborts with FeatureNotSupportedException naming that value.
            default:
                throw new FeatureNotSupportedException("unsupported result " + waitResponse.getResult());

        }
    }



    /**
     * Shared by the timeout and missing-tools branches above.
     */
    protected void markVerificationFailed(JobExecutionStep step) {
        jobExecutionStepService.updateVerificationState(step, JobExecutionStep.VERIFICATION_STATE.FAILED);
    }

    protected void markVerificationSkipped(JobExecutionStep step) {
        jobExecutionStepService.updateVerificationState(step, JobExecutionStep.VERIFICATION_STATE.SKIPPED);
    }

}
