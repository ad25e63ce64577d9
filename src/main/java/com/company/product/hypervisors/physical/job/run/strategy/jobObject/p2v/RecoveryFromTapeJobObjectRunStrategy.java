/*
 * Supplies the plan for recovering a physical host's backup from tape to a VM, registered for
 * (RECOVERY_VMS_FROM_TAPE, PHYSICAL). The class extends
 * AbstractRecoveryFromTapeJobObjectRunStrategy and overrides only
 * getRecoveryFromTapeToVmJobObjectActions. That method returns a six-step main list and a two-step
 * post list, which share the execution-order and data-copy instances.
 */
package com.company.product.hypervisors.physical.job.run.strategy.jobObject.p2v;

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

@Component("PhysicalToVmwareRecoveryFromTapeJobObjectRunStrategy")
public class RecoveryFromTapeJobObjectRunStrategy extends AbstractRecoveryFromTapeJobObjectRunStrategy
{
	@Autowired
	protected BackupCopyJobObjectRunStrategy backupCopyJobObjectRunStrategy;

	/**
	 * Registers the bean the factory returns for beanName against (RECOVERY_VMS_FROM_TAPE,
	 * PHYSICAL).
	 */
	@PostConstruct
	private void init()
	{
		jobRunnerService.register(Job.TYPE.RECOVERY_VMS_FROM_TAPE, CommonConstants.HvType.PHYSICAL, (JobObjectRunStrategy) beanFactory.getBean(beanName));
	}

	@Override
	protected GetJobObjectActionsResponse getRecoveryFromTapeToVmJobObjectActions()
	{
		final EventConstants.ACTIVITY activity = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_VM;
		// Both are held in variables because they return in the post list. There the data copy
		// comes before the execution-order action, the reverse of their main-list order.
		final JobObjectAction runJobObjectExecutionOrder = super.create(activity, "RunJobObjectExecutionOrder");
		final JobObjectAction recoveryBackupDataCopy = super.create(activity, "PhysicalToVmwareRecoveryTapeBackupDataCopy");
		// Unlike the disk recovery plan in this package, no transporter selection is built here.
		// Checks, lock, refresh after the lock and after-lock checks all come before the
		// execution-order step and the copy.
		return new GetJobObjectActionsResponse(
			CollectionUtils.arl(
				(SupportsMainJoRun) super.create(activity, "RecoveryBackupEnforcePreconditionsBeforeLock"),
				(SupportsMainJoRun) super.create(activity, "RecoveryBackupLockResources"),
				(SupportsMainJoRun) super.create(activity, "RefreshJobObjectResources"), //after lock
				(SupportsMainJoRun) super.create(activity, "RecoveryBackupEnforcePreconditionsAfterLock"),
				(SupportsMainJoRun) runJobObjectExecutionOrder,
				(SupportsMainJoRun) recoveryBackupDataCopy
			),
			CollectionUtils.arl(
				(SupportsPostJoRun) recoveryBackupDataCopy, //delete VM created from PS
				(SupportsPostJoRun) runJobObjectExecutionOrder //delete hv temp files
			)
		);
	}
}
