/*
 * Supplies the VMware-specific tape-to-VM recovery flow to an abstract tape recovery strategy,
 * which calls the overridden hook, and registers itself for tape recovery jobs on VMWARE. The hook
 * takes no arguments and builds the same seven ordered main steps on every call. Two of those
 * instances, the execution-order step and the tape data copy, also make up the post-run list.
 */
package com.company.product.hypervisors.vmware.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.BackupCopyJobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.tape.AbstractRecoveryFromTapeJobObjectRunStrategy;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("VmwareRecoveryFromTapeJobObjectRunStrategy")
public class RecoveryFromTapeJobObjectRunStrategy extends AbstractRecoveryFromTapeJobObjectRunStrategy
{
	/**
	 * Filled in by Spring field injection after construction, and protected so that subclasses can
	 * reach it.
	 */
	@Autowired
	protected BackupCopyJobObjectRunStrategy backupCopyJobObjectRunStrategy;

//region****************************** methods ****************************************
	@PostConstruct
	private void init()
	{
		// Registers the container's bean for beanName under RECOVERY_VMS_FROM_TAPE and VMWARE.
		jobRunnerService.register(Job.TYPE.RECOVERY_VMS_FROM_TAPE, CommonConstants.HvType.VMWARE, (JobObjectRunStrategy) beanFactory.getBean(beanName));
	}

	@Override
	protected GetJobObjectActionsResponse getRecoveryFromTapeToVmJobObjectActions()
	{
		final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_VM;

		// Both actions are kept in locals because each is used as a main step and again as a post
		// step. The execution-order step takes the slot that transporter selection holds in the
		// disk recovery flow.
		JobObjectAction runJobObjectExecutionOrder = create(type, "RunJobObjectExecutionOrder");
		JobObjectAction recoveryBackupDataCopy = create(type, "VmwareRecoveryTapeBackupDataCopy");

		return new GetJobObjectActionsResponse(
				CollectionUtils.arl(
						(SupportsMainJoRun) create(type, "RecoveryBackupEnforcePreconditionsBeforeLock"),
						(SupportsMainJoRun) create(type, "RecoveryBackupLockResources"),
						(SupportsMainJoRun) create(type, "RefreshJobObjectResources"),
						(SupportsMainJoRun) create(type, "RecoveryBackupEnforcePreconditionsAfterLock"),
						(SupportsMainJoRun) runJobObjectExecutionOrder,
						(SupportsMainJoRun)create(type, "AllocateBandwidth"),
						(SupportsMainJoRun)recoveryBackupDataCopy
				),
				CollectionUtils.arl(
						(SupportsPostJoRun)recoveryBackupDataCopy,
						(SupportsPostJoRun) runJobObjectExecutionOrder));
	}
//endregion
}
