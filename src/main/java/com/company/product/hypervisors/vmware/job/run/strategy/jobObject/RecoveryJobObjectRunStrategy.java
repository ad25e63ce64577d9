/*
 * Builds the VMware flow for restoring VMs from backup for one source object, and registers itself
 * for RECOVERY_VMS jobs on VMWARE. Only RUN is handled. It yields seven ordered main steps under
 * the RECOVER_BACKUP activity: precondition checks around the resource lock, a resource refresh,
 * transporter selection, bandwidth allocation and the data copy. The transporter and data copy
 * instances are reused as the two post-run steps.
 */
package com.company.product.hypervisors.vmware.job.run.strategy.jobObject;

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

@Component("VmwareRecoveryJobObjectRunStrategy")
public class RecoveryJobObjectRunStrategy extends AbstractJobObjectRunStrategy {
//region****************************** methods ****************************************
	@PostConstruct
	private void init()
	{
		// Registers the container's bean for beanName under RECOVERY_VMS and VMWARE.
		jobRunnerService.register(Job.TYPE.RECOVERY_VMS, CommonConstants.HvType.VMWARE, (JobObjectRunStrategy) beanFactory.getBean(beanName));
	}

	@Override
	public GetJobObjectActionsResponse getJobObjectActions(ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context)
	{
		switch(actionType)
		{
			case RUN:
			{
				final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP;

				// Each of these is created once, so the same instance is the main step and the
				// post-run step; a second create call would split them.
				JobObjectAction selectAndLockTransporters = create(type, "VmwareSelectAndLockTransporters");
				JobObjectAction recoveryBackupDataCopy = create(type, "VmwareRecoveryBackupDataCopy");

				return new GetJobObjectActionsResponse(
						CollectionUtils.arl(
								(SupportsMainJoRun)create(type, "RecoveryBackupEnforcePreconditionsBeforeLock"),
								(SupportsMainJoRun)create(type, "RecoveryBackupLockResources"),
								(SupportsMainJoRun)create(type, "RefreshJobObjectResources"),
								(SupportsMainJoRun)create(type, "RecoveryBackupEnforcePreconditionsAfterLock"),
								(SupportsMainJoRun)selectAndLockTransporters,
								(SupportsMainJoRun)create(type, "AllocateBandwidth"),
								(SupportsMainJoRun)recoveryBackupDataCopy
						),
						CollectionUtils.arl(
								(SupportsPostJoRun)selectAndLockTransporters,
								(SupportsPostJoRun)recoveryBackupDataCopy
								));
			}
			// Any action type other than RUN throws FeatureNotSupportedException, and the message
			// does not name the type.
			default:
				throw new FeatureNotSupportedException("unsupported action");
		}
	}
//endregion
}
