/*
 * Verifies a restored VMware machine by waiting for its guest tools and recording the outcome on a
 * job execution step. Subclasses call verifyVm with a live machine handle. It reads the
 * recovery-time limit, the delay and the verification type from the job options, waits through the
 * verification service, then maps the result to a step verification state, raising error events
 * for timeouts and missing tools. The mark helpers set the FAILED and SKIPPED states, and
 * skipForVmTemplate lets a subclass skip template sources before any machine is touched.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.vmVerification;

import com.company.product.hypervisors.vmware.job.run.action.vmVerification.VmVerificationService;
import com.company.product.hypervisors.vmware.util.WaitForToolsResponse;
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
import com.company.product.services.job.run.processing.action.jobObject.events.EventError144;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError145;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractVmVerificationAction extends AbstractJobObjectAction {

	@Autowired
	protected VmVerificationService vmVerificationService;

	@Autowired
	protected JobExecutionStepService jobExecutionStepService;

	/**
	 * Every outcome except an unknown result leaves the step with a verification state. Callers
	 * read that state back to decide their own response, so any new result value must either set a
	 * state here or fall to the default, which throws.
	 */
	protected void verifyVm(VirtualMachine vmwareVm, Identifiable srcInfo, JobExecutionStep step, ProgressListener progressListener)
			throws Exception {
		Job job = gr.reattach(step.getJob());
		Integer rto = job.getJobOptions().getVmVerificationRto();
		Integer delay = job.getJobOptions().getVmVerificationDelay();
		JobOptions.VM_VERIFICATION_TYPE type = job.getJobOptions().getVmVerificationType();

		WaitForToolsResponse waitForToolsResponse = vmVerificationService.waitForTools(progressListener, vmwareVm, rto, delay);
		switch (waitForToolsResponse.getResult()) {
		case STOPPED:
			// A stopped wait is recorded as its own state, neither success nor failure, and raises
			// no event.
			jobExecutionStepService.updateVerificationState(step, JobExecutionStep.VERIFICATION_STATE.STOPPED);
			break;
		case TIMEOUT:
			alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError145(job, srcInfo, describe(job)));
			markVerificationFailed(step);
			break;
		case NOT_RUNNING:
			String integrationSoftwareName = Lang.get("vmware.services.jobrunner.job.action.sv.tools");
			I18nKey reason = Lang.toKey("notification.error144.text.tools.not.available.outdate");
			EventError144 event = new EventError144(job, integrationSoftwareName, srcInfo, describe(job), reason, type);
			alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
			markVerificationFailed(step);
			break;
		case RUNNING:
			// The screenshot path is stored before the state becomes SUCCEEDED, so if taking the
			// screenshot throws, the exception leaves this method and the step is never marked
			// succeeded.
			if (JobOptions.VM_VERIFICATION_TYPE.SCREENSHOT_VERIFICATION == type) {
				File file = vmVerificationService.makeScreenshot(vmwareVm);
				jobExecutionStepService.updateScreenshotPath(step, file);
			}
			jobExecutionStepService.updateVerificationState(step, JobExecutionStep.VERIFICATION_STATE.SUCCEEDED);
			break;
		default:
			throw new FeatureNotSupportedException("unsupported result " + waitForToolsResponse.getResult());
		}
	}

	protected void markVerificationFailed(JobExecutionStep step) {
		jobExecutionStepService.updateVerificationState(step, JobExecutionStep.VERIFICATION_STATE.FAILED);
	}

	protected void markVerificationSkipped(JobExecutionStep step) {
		jobExecutionStepService.updateVerificationState(step, JobExecutionStep.VERIFICATION_STATE.SKIPPED);
	}

	/**
	 * Whether the source of the verified machine is a VM template (a template cannot be powered
	 * on, so its verification is skipped): the backup object or VMware VM the source info names.
	 * An unknown source is not skipped.
	 */
	protected boolean skipForVmTemplate(Identifiable srcInfo) throws Exception {
		// A source without an identifier cannot be looked up, so it counts as not a template and
		// verification goes ahead.
		if (!(srcInfo instanceof com.company.product.services.core.model.IdentifiableVid identifiableVid) || identifiableVid.getVid() == null) {
			return false;
		}
		Boolean template = gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
			@Override
			@SuppressWarnings("unchecked")
			public <T> T execute() throws Exception {
				Identifiable source = com.company.product.services.inventory.core.InventoryUtils.get(gr, identifiableVid.getVid());
				if (source instanceof com.company.product.services.backup.object.model.BackupObject backupObject) {
					return (T) Boolean.valueOf(backupObject.isVmTemplate());
				}
				if (source instanceof com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine vm) {
					return (T) Boolean.valueOf(vm.isVmTemplate());
				}
				return (T) Boolean.FALSE;
			}
		});
		// Comparing against TRUE also treats a null result as not a template.
		return Boolean.TRUE.equals(template);
	}
}
