/*
 * Builds the VMware real-time replica failover flow for one source object and registers itself for
 * that job type on VMWARE. Only RUN is handled: thirteen ordered main steps run from locking
 * resources through the data copy to powering off the source and setting the target's power state.
 * The recovery data copy instance is the only step that is also in the post-run list.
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

@Component("VmwareRealtimeReplicaFailoverJobObjectRunStrategy")
public class RealtimeReplicaFailoverJobObjectRunStrategy extends AbstractJobObjectRunStrategy
{
	@PostConstruct
	private void init()
	{
		// Registers the container's bean for beanName under REAL_TIME_REPLICA_FAILOVER and VMWARE.
		jobRunnerService.register(Job.TYPE.REAL_TIME_REPLICA_FAILOVER, CommonConstants.HvType.VMWARE, (JobObjectRunStrategy) beanFactory.getBean(beanName));
	}

	@Override
	public GetJobObjectActionsResponse getJobObjectActions(ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context)
	{
		switch(actionType)
		{
			case RUN:
			{
				final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.REAL_TIME_REPLICA_FAILOVER;
				// Held in a local so that one instance serves as the eighth main step and as the
				// only post-run step.
				JobObjectAction recoveryVmDataCopy = create(type, "VmwareRecoveryVmDataCopy");
				return new GetJobObjectActionsResponse(
						CollectionUtils.arl(
								(SupportsMainJoRun)create(type, "RecoveryVmLockResources"),
								(SupportsMainJoRun)create(type, "RefreshJobObjectResources"),
								(SupportsMainJoRun)create(type, "FailoverCheckStatus"),
								(SupportsMainJoRun)create(type, "RecoveryVmEnforcePreconditionsAfterLock"),
								(SupportsMainJoRun)create(type, "FailoverCheckPowerOffReplicate"),
								(SupportsMainJoRun)create(type, "CheckJournalServiceAction"),
								(SupportsMainJoRun)create(type, "HandleReferencePointReplicationAction"),
								(SupportsMainJoRun)recoveryVmDataCopy,
								(SupportsMainJoRun)create(type, "VmwareReIpTargetVm"),
								(SupportsMainJoRun)create(type, "ApplyFailoverReplicationStateToTargetObject"),
								(SupportsMainJoRun)create(type, "PowerOffSourceVm"),
								(SupportsMainJoRun)create(type, "ManageTargetVmPowerState"),
								(SupportsMainJoRun)create(EventConstants.ACTIVITY.REAL_TIME_REPLICA_FAILOVER, "VmwareApplyOriginalInfoToTargetObject")
						),
						CollectionUtils.arl((SupportsPostJoRun) recoveryVmDataCopy));
			}
			// Any other action type throws, and unlike the other strategies the message does not
			// name the type.
			default:
				throw new FeatureNotSupportedException("unsupported action");
		}
	}
}
