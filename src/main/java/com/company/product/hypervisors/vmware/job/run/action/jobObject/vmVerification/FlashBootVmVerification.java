/*
 * Runs VM verification for a flash-boot job object against the machine created earlier in the run.
 * It skips when the context asks to skip or holds no data-copy state, checks the job and source
 * types and skips template sources. It then resolves the created machine's identifier and host
 * info, opens a VMware service connection and hands the machine to the inherited verifyVm. A
 * discard message posted through post stops the progress listener whether it arrives before or
 * after run stores it. Any failure marks the step failed, and the response is derived from the
 * verification state saved on the step.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.vmVerification;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareVmInfo;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError147;
import com.company.product.services.job.run.processing.action.jobObject.vmVerification.VmVerificationDataCopyState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;
import com.vmware.vim25.RestrictedVersion;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(FlashBootVmVerification.BEAN_NAME)
@Scope("prototype")
public class FlashBootVmVerification extends AbstractVmVerificationAction implements SupportsMainJoRun {
	public static final String BEAN_NAME = "VmwareFlashBootVmVerification";

	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.FLASH_BOOT);
	private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);

	/**
	 * Both fields are volatile because post may be called on a different thread than run. Together
	 * they ensure a discard stops the listener: post sets the flag before reading the listener,
	 * and run stores the listener before reading the flag, so at least one side sees the other.
	 */
	private volatile ProgressListener progressListener;
	private volatile boolean discardRequested;

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		JobObjectRunContext jobObjectRunContext = request.getContext();
		JobExecutionStep step = jobObjectRunContext.getJobExecutionStep();
		Job job = jobObjectRunContext.getJob();
		Identifiable srcInfo = jobObjectRunContext.getSrcInfo();
		ServiceInstance si = null;

		// The data-copy state carries the identifier of the machine to verify, so without it there
		// is nothing to check.
		boolean preconditionFailed = jobObjectRunContext.isSkipVmVerification() || !jobObjectRunContext.hasActionState(VmVerificationDataCopyState.class);
		if (preconditionFailed) {
			markVerificationSkipped(step);
			return RunJobObjectActionResponse.skipped();
		}

		try {
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);
			SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
			assertSupportedSourceType(sourceObject, SUPPORTED_JO_TYPE);

			if (skipForVmTemplate(srcInfo)) {
				markVerificationSkipped(step);
				return RunJobObjectActionResponse.skipped();
			}

			String morId = jobObjectRunContext.getActionState(VmVerificationDataCopyState.class).getCreatedVirtualMachineIdentifier();

			VmwareVmInfo vmInfo = gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					DiscoveryItemAware<VmwareDiscoveryItem> targetLu = InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());
					return (T) new VmwareVmInfo(morId, VmwareUtils.toHostInfo(gr, targetLu));
				}
			});
			alerter.l7info("vmware.service.flash.boot.vm.verification.transporter.info", vmInfo.getHostInfo().getProxyHostInfo());

			// The connection opened here is closed in the finally block, also when verification
			// throws.
			si = VmwareUtils.createServiceInstance(vmInfo.getHostInfo());
			VirtualMachine vmwareVm = VmwareUtils.createVm(vmInfo.getMorId(), si);
			progressListener = request.getJobObjectRunListener().getProgressListener();
			if (discardRequested) {
				progressListener.stop();
			}
			verifyVm(vmwareVm, srcInfo, step, progressListener);
		} catch (Throwable t) {
			alerter.error(t);
			Throwable cause = Utils.getRootCause(t);
			if (cause instanceof RestrictedVersion)
			{
				alerter.alarmError(EventConstants.SOURCE.JOB, new EventError147(job, srcInfo, eventRenderingService.describe(activity, job.getHvType()), job.getJobOptions().getVmVerificationType()));
			}
			markVerificationFailed(step);
		} finally {
			if (si != null) {
				si.close();
			}
		}

		// Only SUCCEEDED maps to a succeeded response. FAILED, STOPPED and SKIPPED all come back
		// as skipped, so a failure is reported only through the step state and the alarms above.
		return JobExecutionStep.VERIFICATION_STATE.SUCCEEDED.equals(gr.reattach(step).getVerificationState()) ?
				RunJobObjectActionResponse.succeeded() : RunJobObjectActionResponse.skipped();
	}

	@Override
	public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
		return 5;
	}

	@Override
	public void post(JobObjectRunContext context, CommonConstants.JOB_MESSAGE message) {
		// Messages other than DISCARD are ignored. The flag is set first so that a run which has
		// not yet stored its listener still stops it.
		if (message == CommonConstants.JOB_MESSAGE.DISCARD) {
			discardRequested = true;
			ProgressListener listener = this.progressListener;
			if (listener != null) {
				listener.stop();
			}
		}
	}
}
