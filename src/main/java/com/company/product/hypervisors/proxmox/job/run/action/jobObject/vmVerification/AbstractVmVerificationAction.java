/*
 * Checks after a job run that a restored or booted Proxmox VM comes up healthy. Subclasses first
 * find the host and VM id and then call verifyVm. It waits for guest tools through the
 * verification service, using the job's RTO and delay options, and turns the result into an error
 * event plus a FAILED state, or a SUCCEEDED state, on the execution step. For screenshot
 * verification it also stores a screenshot path. Helpers record FAILED or SKIPPED, and the
 * template check lets subclasses skip machines that cannot be powered on. The resolver gr and the
 * alerter come from the base action.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.vmVerification;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.job.run.action.vmVerification.VmVerificationService;
import com.company.product.hypervisors.proxmox.util.WaitForToolsResponse;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableVid;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError144;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError145;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * abstract class for vmVerification job runner
 *
 */
public abstract class AbstractVmVerificationAction extends AbstractJobObjectAction {

    @Autowired
    protected VmVerificationService vmVerificationService;
    @Autowired
    protected JobExecutionStepService jobExecutionStepService;

    /**
     * waits a specific time for tools response or sends an event to confirm error
     */

    protected void verifyVm(ProxmoxHost host, Long vmId, Identifiable srcInfo, JobExecutionStep jobExecutionStep, ProgressListener progressListener) throws Exception {
        // The job is reattached through gr before its options are read. The same options also
        // decide the verification type further down.
        Job job = gr.reattach(jobExecutionStep.getJob());
        Integer vmVerificationRto = job.getJobOptions().getVmVerificationRto();
        Integer vmVerificationDelay = job.getJobOptions().getVmVerificationDelay();
        // The RTO and delay go to the service unchanged, and only the result of the returned
        // response drives the switch below.
        WaitForToolsResponse waitForToolsResponse = vmVerificationService.waitForTools(progressListener, host, vmId, vmVerificationRto, vmVerificationDelay);
        // This localized name only fills the tools name in the 144 error events.
        String integrationSoftwareName = Lang.get("proxmox.services.jobrunner.job.action.sv.tools");
        JobOptions.VM_VERIFICATION_TYPE vmVerificationType = job.getJobOptions().getVmVerificationType();
        switch (waitForToolsResponse.getResult()) {
            // NOT_RUNNING, NOT_CONFIGURED and DISABLED follow the same path: a 144 event that
            // differs only in its text key, then a FAILED state.
            case NOT_RUNNING:
                EventError144 event = new EventError144(job, integrationSoftwareName, srcInfo,
                        describe(job), Lang.toKey("notification.error144.text.tools.not.running"), vmVerificationType);
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
                markVerificationFailed(jobExecutionStep);
                jobExecutionStepService.updateVerificationState(jobExecutionStep, JobExecutionStep.VERIFICATION_STATE.FAILED);
                break;
            case NOT_CONFIGURED:
                event = new EventError144(job, integrationSoftwareName, srcInfo,
                        describe(job), Lang.toKey("notification.error144.text.tools.not.installed"), vmVerificationType);
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
                markVerificationFailed(jobExecutionStep);
                jobExecutionStepService.updateVerificationState(jobExecutionStep, JobExecutionStep.VERIFICATION_STATE.FAILED);
                break;
            case DISABLED:
                event = new EventError144(job, integrationSoftwareName, srcInfo,
                        describe(job), Lang.toKey("notification.error144.text.tools.disabled"), vmVerificationType);
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
                markVerificationFailed(jobExecutionStep);
                jobExecutionStepService.updateVerificationState(jobExecutionStep, JobExecutionStep.VERIFICATION_STATE.FAILED);
                break;
            case TIMEOUT:
                // A timeout raises the 145 event instead. That event carries no tools name or
                // verification type.
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError145(job, srcInfo, describe(job)));
                markVerificationFailed(jobExecutionStep);
                jobExecutionStepService.updateVerificationState(jobExecutionStep, JobExecutionStep.VERIFICATION_STATE.FAILED);
                break;
            case RUNNING:
                File screenshot;
                // A screenshot is taken only for screenshot verification. If makeScreenshot
                // throws, the exception leaves verifyVm before SUCCEEDED is written, and the
                // caller's handler decides the state.
                if (JobOptions.VM_VERIFICATION_TYPE.SCREENSHOT_VERIFICATION == vmVerificationType) {
                    screenshot = vmVerificationService.makeScreenshot(host, vmId);
                    jobExecutionStepService.updateScreenshotPath(jobExecutionStep, screenshot);
                }
                // SUCCEEDED is written for every RUNNING result, whatever the verification type.
                jobExecutionStepService.updateVerificationState(jobExecutionStep, JobExecutionStep.VERIFICATION_STATE.SUCCEEDED);
                break;
            default:
                // Any other result marks FAILED and raises no event.
                markVerificationFailed(jobExecutionStep);
                break;
        }
    }

    protected void markVerificationFailed(JobExecutionStep jobExecutionStep) {
        jobExecutionStepService.updateVerificationState(jobExecutionStep, JobExecutionStep.VERIFICATION_STATE.FAILED);
    }

    protected void markVerificationSkipped(JobExecutionStep jobExecutionStep) {
        jobExecutionStepService.updateVerificationState(jobExecutionStep, JobExecutionStep.VERIFICATION_STATE.SKIPPED);
    }

    /**
     * Whether the source of the verified machine is a VM template (a template cannot be powered
     * on, so its verification is skipped): the backup object or Proxmox VM the source info names.
     * An unknown source, or one that cannot be read, is not skipped.
     */
    protected boolean skipForVmTemplate(Identifiable srcInfo) {
        // Only an identifier that carries a non-null vid can be looked up, so anything else counts
        // as not a template.
        if (!(srcInfo instanceof IdentifiableVid identifiableVid) || identifiableVid.getVid() == null) {
            return false;
        }
        try {
            // The inventory lookup runs inside a closure through gr.readAndReturn, and the generic
            // result is cast back to Boolean.
            Boolean template = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    // Both backup objects and Proxmox VMs record the template flag, so each is
                    // checked.
                    Identifiable source = InventoryUtils.get(gr, identifiableVid.getVid());
                    if (source instanceof BackupObject backupObject) {
                        return (T) Boolean.valueOf(backupObject.isVmTemplate());
                    }
                    if (source instanceof VirtualMachine vm) {
                        return (T) Boolean.valueOf(vm.isVmTemplate());
                    }
                    // Any other type, including a vid that resolves to null, counts as not a
                    // template.
                    return (T) Boolean.FALSE;
                }
            });
            // Boolean.TRUE.equals also treats a null result as false.
            return Boolean.TRUE.equals(template);
        } catch (Exception e) {
            // A failed lookup is logged and treated as not a template, so verification goes ahead
            // rather than being skipped.
            alerter.error(e);
            return false;
        }
    }

}
