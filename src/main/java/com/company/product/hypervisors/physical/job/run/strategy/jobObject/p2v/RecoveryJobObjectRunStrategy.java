/*
 * Plans the actions for recovering a physical host's backup to a VMware VM, registered for
 * (RECOVERY_VMS, PHYSICAL). Each RUN request builds a new six-step main list and a two-step post
 * list. The transporter and data-copy instances are shared between the lists, so the post run
 * unlocks and cleans up with the same objects. Any other action type raises
 * FeatureNotSupportedException.
 */
package com.company.product.hypervisors.physical.job.run.strategy.jobObject.p2v;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component("PhysicalToVmwareRecoveryJobObjectRunStrategy")
public class RecoveryJobObjectRunStrategy extends AbstractJobObjectRunStrategy
{

	/**
	 * Registers the bean the factory returns for beanName against (RECOVERY_VMS, PHYSICAL).
	 */
	@PostConstruct
	private void init()
	{
		jobRunnerService.register(Job.TYPE.RECOVERY_VMS, CommonConstants.HvType.PHYSICAL, (JobObjectRunStrategy) beanFactory.getBean(beanName));
	}

	@Override
	public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext ctx)
	{
		switch (actionType)
		{
			case RUN:
				final EventConstants.ACTIVITY activity = EventConstants.ACTIVITY.RECOVER_BACKUP;
				// Kept in variables because each is added to both lists. Creating them again would
				// give the post run instances that never locked or copied anything.
				final JobObjectAction selectAndLockTransporters = super.create(activity, "PhysicalSelectAndLockTransporters");
				final JobObjectAction recoveryBackupDataCopy = super.create(activity, "PhysicalToVmwareRecoveryBackupDataCopy");
				// Main order: before-lock checks, lock, refresh after the lock, after-lock checks,
				// transporters, data copy. The post list unlocks the transporters before the data
				// copy's cleanup.
				return new GetJobObjectActionsResponse(
					CollectionUtils.arl(
						(SupportsMainJoRun) super.create(activity, "RecoveryBackupEnforcePreconditionsBeforeLock"),
						(SupportsMainJoRun) super.create(activity, "RecoveryBackupLockResources"),
						(SupportsMainJoRun) super.create(activity, "RefreshJobObjectResources"), //after lock
						(SupportsMainJoRun) super.create(activity, "RecoveryBackupEnforcePreconditionsAfterLock"),
						(SupportsMainJoRun) selectAndLockTransporters,
						(SupportsMainJoRun) recoveryBackupDataCopy
					),
					CollectionUtils.arl(
						(SupportsPostJoRun) selectAndLockTransporters, //unlock
						(SupportsPostJoRun) recoveryBackupDataCopy //delete VM created from PS
					)
				);
			// Every action type except RUN ends here, and unlike the other strategies the message
			// leaves out the type.
			default:
				throw new FeatureNotSupportedException("unsupported action");
		}
	}

}
