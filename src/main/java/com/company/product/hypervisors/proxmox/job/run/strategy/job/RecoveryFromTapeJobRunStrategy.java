/*
 * Registers itself as the run strategy for recovering Proxmox VMs from tape, and returns the
 * ordered main-run and post-run actions. Lock, job state and local executable actions are created
 * once and used in both lists. Tape-specific steps are added to the common run. The cartridge
 * execution order is created right after the execution steps, and cartridge eject and tape
 * resource unlock run at the start of the post run.
 */
package com.company.product.hypervisors.proxmox.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.job.run.processing.strategy.job.tape.AbstractRecoveryFromTapeJobRunStrategy;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component("ProxmoxRecoveryFromTapeJobRunStrategy")
public class RecoveryFromTapeJobRunStrategy extends AbstractRecoveryFromTapeJobRunStrategy
{
	//	region INITIALIZATION
	//------------------------------------------------------------------------------------------------------------------
	@PostConstruct
	private void init()
	{
		// The strategy is keyed by job type and hypervisor type. It registers the bean fetched
		// from the bean factory under its own bean name.
		jobRunnerService.register(Job.TYPE.RECOVERY_VMS_FROM_TAPE, CommonConstants.HvType.PROXMOX, (JobRunStrategy)beanFactory.getBean(beanName));
	}
	//	endregion

	@Override
	public GetJobActionsResponse getRecoveryFromTapeToVmJobActions()
	{
		// Every action is created under the recover-from-tape-to-VM activity type.
		EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_VM;

		JobAction lockJob                      = create(type, "LockJob");
		JobAction declareJobState              = create(type, "DeclareJobState");
		JobAction runLocalExecutable           = create(type, "RunLocalExecutable");

		// The cartridge order is created after CreateExecutionSteps, and RunExecutionSteps is the
		// last main-run step. In the post run, tape handling comes right after edit changes, and
		// lockJob is placed just before ApplySaveSlot.
		return new GetJobActionsResponse(
				CollectionUtils.arl(
						(SupportsMainRun)lockJob,
						(SupportsMainRun)create(type, "CreateExecutionSteps"),
						(SupportsMainRun)create(type, "CreateTapeCartridgeExecutionOrder"),
						(SupportsMainRun)declareJobState,
						(SupportsMainRun)runLocalExecutable,
						(SupportsMainRun)create(type, "RefreshJobVirtualInfrastructure"),
						(SupportsMainRun)create(type, "CreatePluginJobServiceInstance"),
						(SupportsMainRun)create(type, "RunExecutionSteps")),
				CollectionUtils.arl(
						(SupportsPostRun)create(type, "ApplyJobEditChanges"),
						(SupportsPostRun)create(type, "EjectTapeCartridge"),
						(SupportsPostRun)create(type, "UnlockTapeResources"),
						(SupportsPostRun)create(type, "ManageJobTransporterLoad"),
						(SupportsPostRun)runLocalExecutable,
						(SupportsPostRun)declareJobState,
						(SupportsPostRun)create(type, "SendJobReport"),
						(SupportsPostRun)lockJob,
						(SupportsPostRun)create(type, "ApplySaveSlot")));
	}
}
