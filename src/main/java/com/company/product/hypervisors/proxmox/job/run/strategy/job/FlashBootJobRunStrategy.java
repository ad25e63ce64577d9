/*
 * Builds the action lists for Proxmox flash boot jobs and reacts to a discard message while such a
 * job runs. getJobActions first checks whether VM verification is allowed by the license. It then
 * decides whether the booted VM is discarded right after the run, or kept until the flash boot
 * stops. postMessage writes the DISCARDING state into the run context, where the action state for
 * the flash boot job is kept.
 */
package com.company.product.hypervisors.proxmox.job.run.strategy.job;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.SetJobProgress;
import com.company.product.services.job.run.processing.action.job.flashBoot.FlashBootJobState;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.AbstractJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("ProxmoxFlashBootJobRunStrategy")
public class FlashBootJobRunStrategy extends AbstractJobRunStrategy
{
//	region INITIALIZATION
//------------------------------------------------------------------------------------------------------------------
	@Autowired
	@Qualifier("AlerterJobs")
	private Alerter alerter;
	/**
	 * Consulted on every getJobActions call to check the verification license property.
	 */
	@Autowired
	protected LicensingService licensingService;

	@PostConstruct
	private void init()
	{
		// Registered for the flash boot job type under the Proxmox hypervisor.
		jobRunnerService.register(Job.TYPE.FLASH_BOOT, CommonConstants.HvType.PROXMOX, (JobRunStrategy)beanFactory.getBean(beanName));
	}
//	endregion

	@Override
	public GetJobActionsResponse getJobActions(JobRunContext ctx)
	{
		JobOptions jobOptions = ctx.getJob().getJobOptions();

		boolean licenseAllowsVv = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_FLASH_VM_BOOT_VERIFICATION, false);
		// Verification counts as requested for any verification type other than NONE.
		boolean runVmVerification = JobOptions.VM_VERIFICATION_TYPE.NONE != jobOptions.getVmVerificationType();

		// Thrown before any action is created, so a job that asks for unlicensed verification
		// never starts.
		if (runVmVerification && !licenseAllowsVv)
			throw new FeatureNotSupportedException("VM verification is set but the license prohibits");

		// A null discard option counts as true.
		boolean doDiscard = ObjectUtils.firstNonNull(jobOptions.getVmVerificationDiscard(), true);
		// Examples: verification NONE gives false. Verification on with discard null or true gives
		// true. Verification on with discard false gives false.
		boolean discardAfterBoot = runVmVerification && doDiscard;

		return createActionList(discardAfterBoot);
	}

	private GetJobActionsResponse createActionList(boolean discardAfterBoot)
	{
		EventConstants.ACTIVITY type = EventConstants.ACTIVITY.FLASH_BOOT;

		JobAction lockJob                                    = create(type, "LockJob");
		JobAction manageJobTransporterLoad                   = create(type, "ManageJobTransporterLoad");
		JobAction refreshStorageInfo                         = create(type, "RefreshStorageInfo");
		JobAction refreshPoolInfo                            = create(type, "RefreshPoolInfo");
		JobAction runLocalExecutable                         = create(type, "RunLocalExecutable");
		JobAction declareJobState                            = create(type, "DeclareJobState");
		JobAction runExecutionSteps                          = create(type, "RunExecutionSteps");
		JobAction analyzeFlashBootStateAfterRun              = create(type, "AnalyzeFlashBootStateAfterRun");

		// The list must accept the addAll below. RunExecutionSteps is the last fixed main-run
		// step.
		List<SupportsMainRun> mainRunActionList = CollectionUtils.arlm((SupportsMainRun)lockJob,
		                                               (SupportsMainRun)create(type, "AnalyzeFlashBootStateBeforeRun"),
		                                               (SupportsMainRun)create(type, "CreateExecutionSteps"),
		                                               (SupportsMainRun)declareJobState,
		                                               (SupportsMainRun)runLocalExecutable,
		                                               (SupportsMainRun)create(type, "ScanBackupDataBeforeRecovery"),
		                                               (SupportsMainRun)manageJobTransporterLoad,
		                                               (SupportsMainRun)refreshStorageInfo,
		                                               (SupportsMainRun)refreshPoolInfo,
		                                               (SupportsMainRun)create(type, "RefreshInaccessibleTransporter"),
		                                               (SupportsMainRun)create(type, "CreatePluginJobServiceInstance"),
		                                               (SupportsMainRun)runExecutionSteps);

		// When the VM is kept, the main run also analyzes the state after the run, sets progress
		// to PROGRESS_10000 and waits for the flash boot to stop. With discard, the main run ends
		// after the execution steps.
		if (!discardAfterBoot)
		{
			mainRunActionList.addAll(CollectionUtils.arl((SupportsMainRun)analyzeFlashBootStateAfterRun,
			                             SetJobProgress.set(CommonConstants.PROGRESS_10000),
			                             (SupportsMainRun)create(type, "WaitForFlashBootStop")));
		}

		// The post run re-analyzes the state, resets progress to 0 and runs the execution steps
		// again. ApplyJobEditChanges and SendJobReport are fetched from the bean factory by name
		// rather than through create with the activity type.
		List<SupportsPostRun> postRunActionList = CollectionUtils.arlm(
				(SupportsPostRun)analyzeFlashBootStateAfterRun,
				SetJobProgress.set(0),
				(SupportsPostRun)runExecutionSteps,
				(SupportsPostRun)beanFactory.getBean("ApplyJobEditChanges"),
				(SupportsPostRun)manageJobTransporterLoad,
				(SupportsPostRun)runLocalExecutable,
				(SupportsPostRun)refreshStorageInfo,
				(SupportsPostRun)declareJobState,
				(SupportsPostRun)beanFactory.getBean("SendJobReport"),
				(SupportsPostRun)lockJob,
				(SupportsPostRun)create(type, "ApplySaveSlot"));

		return new GetJobActionsResponse(mainRunActionList, postRunActionList);
	}

	/**
	 * Only DISCARD is handled; other messages are ignored.
	 */
	@Override
	public void postMessage(JobRunContext context, CommonConstants.JOB_MESSAGE message)
	{
		if (message == CommonConstants.JOB_MESSAGE.DISCARD)
		{
			// If no flash boot state exists yet, a new one is added in DISCARDING state; otherwise
			// the existing one is updated. In both cases the new state is logged.
			FlashBootJobState state = context.getActionState(FlashBootJobState.class);
			FlashBootJobState.STATE newState = FlashBootJobState.STATE.DISCARDING;
			if (state != null)
				state.setState(newState);
			else
				context.addActionState(new FlashBootJobState(newState));
			alerter.l7info("proxmox.services.jobrunner.job.action.fb.state", newState);
		}
	}
}
