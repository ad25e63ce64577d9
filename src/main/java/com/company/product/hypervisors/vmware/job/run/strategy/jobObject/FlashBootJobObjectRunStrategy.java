/*
 * Builds the VMware flash boot step lists for one source object, choosing them from the flash boot
 * job state stored in the run context. In the STARTING state it assembles the boot flow from the
 * job options and the license. In the discarding, running and failed states it returns either a
 * discard flow or an empty response with a default result, depending on the object's runtime
 * status. Every data copy step comes from one helper that fixes the copy mode before the step is
 * placed in a list. When a data copy instance appears in both the main list and the post-run list,
 * it is the same object in both.
 */
package com.company.product.hypervisors.vmware.job.run.strategy.jobObject;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.dataCopy.FlashBootDataCopy;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObjectRuntimeInfo;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.flashBoot.FlashBootJobState;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import java.util.Collections;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.stereotype.Component;

@Component("VmwareFlashBootJobObjectRunStrategy")
public class FlashBootJobObjectRunStrategy extends AbstractJobObjectRunStrategy {
//region *************************************methods***************************************
	@PostConstruct
	private void init()
	{
		// Registers the container's bean for beanName under job type FLASH_BOOT and hypervisor
		// VMWARE.
		jobRunnerService.register(Job.TYPE.FLASH_BOOT, CommonConstants.HvType.VMWARE, (JobObjectRunStrategy) beanFactory.getBean(beanName));
	}

	@Override
	public GetJobObjectActionsResponse getJobObjectActions(ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context)
	{
		if(actionType != ACTION_TYPE.RUN)
		{
			throw new FeatureNotSupportedException("unsupported action: " + actionType);
		}

		final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.FLASH_BOOT;
		final FlashBootJobState.STATE state;
		// The state is job-wide and is read from the context's FlashBootJobState. It is not
		// derived from the source object, so every object in a run gets a flow for the same phase.
		state = context.getActionState(FlashBootJobState.class).getState();
		switch(state)
		{
			case STARTING:
			{
				// Only the starting phase reads the job options; the later phases ignore them.
				return createFlashBootList(type, context.getJob().getJobOptions());
			}
			case DISCARDING:
			case RUNNING_VMS:
			case FAILED:
			{
				// if the job object status is FAILED or DISCARDED, skip the cleanup actions
				JobObjectRuntimeInfo.STATUS jobObjectStatus = sourceObject.getJobObjectRuntimeInfo().getStatus();
				// For example, status FAILED gives an empty response with result FAILED, status
				// DISCARDED gives an empty response with result SKIPPED, and any other status
				// builds the two-step discard flow.
				return JobObjectRuntimeInfo.STATUS.FAILED != jobObjectStatus && JobObjectRuntimeInfo.STATUS.DISCARDED != jobObjectStatus ? createDiscardList(type) : createEmptyDiscardList(jobObjectStatus);
			}
			// Any state that is not listed above, whatever it is, is rejected with its name in the
			// message.
			default:
			{
				throw new FeatureNotSupportedException("unsupported flash boot state: " + state);
			}
		}
	}

	private GetJobObjectActionsResponse createEmptyDiscardList(JobObjectRuntimeInfo.STATUS jobObjectStatus)
	{
		// With both lists empty, only the default activity and the default result describe the
		// outcome. It is only called with FAILED or DISCARDED, so SKIPPED here means DISCARDED.
		GetJobObjectActionsResponse response = new GetJobObjectActionsResponse(Collections.emptyList(), Collections.emptyList());
		response
				.setDefaultActivity(EventConstants.ACTIVITY.FLASH_BOOT)
				.setDefaultActionResult(JobObjectRuntimeInfo.STATUS.FAILED == jobObjectStatus ? ACTION_RESULT.FAILED : ACTION_RESULT.SKIPPED);
		return response;
	}

	/**
	 * @param type the {@link EventConstants.ACTIVITY} type of instances
	 * @return a parameterized discard list {@link GetJobObjectActionsResponse}
	 */
	private GetJobObjectActionsResponse createDiscardList(EventConstants.ACTIVITY type)
	{
		// The data copy in DISCARD mode goes into both lists, so the post-run phase acts on the
		// instance that ran. The lock step uses the given type, but the data copy is always
		// created under FLASH_BOOT by the helper.
		JobObjectAction flashBootDataCopy = create(FlashBootDataCopy.ACTION.DISCARD);
		return new GetJobObjectActionsResponse(
				CollectionUtils.arl(
						(SupportsMainJoRun)create(type, "FlashBootLockResources"),
						(SupportsMainJoRun)flashBootDataCopy),
				CollectionUtils.arl((SupportsPostJoRun) flashBootDataCopy));
	}

	/**
	 * create the Flash Boot action list:
	 * <ul>
	 *     <li>lock flash resources, (optional) lock VM verification resources, flash boot
	 *     <li>flash boot data copy handles the discard option, depending on the VM Verification and the discard features
	 *     <li>if VM Verification is defined and the license allows it, add it to the flow
	 * </ul>
	 * @param type the {@link EventConstants.ACTIVITY} type of instances
	 * @return a configured {@link GetJobObjectActionsResponse}
	 */
	private GetJobObjectActionsResponse createFlashBootList(EventConstants.ACTIVITY type, JobOptions jobOptions)
	{
		boolean licenseAllowsSv = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_FLASH_VM_BOOT_VERIFICATION, false);
		boolean runVmVerification = JobOptions.VM_VERIFICATION_TYPE.NONE != jobOptions.getVmVerificationType();
		// A null discard option counts as true. Any verification type other than NONE turns
		// verification on, and so does a null type. Discarding after boot needs both verification
		// and discard.
		boolean doDiscard = ObjectUtils.firstNonNull(jobOptions.getVmVerificationDiscard(), true);
		boolean discardAfterBoot = runVmVerification && doDiscard;

		// The check comes before any action is created, so an unlicensed verification setting
		// fails the whole call rather than producing a partial flow.
		if(runVmVerification && !licenseAllowsSv)
		{
			// VM verification is set on flash boot but the license no longer allows it
			throw new FeatureNotSupportedException("VM verification is set but the license prohibits");
		}

		// The main and post lists are built with arlm because both are appended to below; the same
		// transporter instance sits in both.
		JobObjectAction selectAndLockTransporters = create(type, "VmwareSelectAndLockTransporters");
		GetJobObjectActionsResponse response = new GetJobObjectActionsResponse(
				CollectionUtils.arlm(
						(SupportsMainJoRun)create(type, "RecoveryBackupEnforcePreconditionsBeforeLock"),
						(SupportsMainJoRun)create(type, "FlashBootLockResources"),
						(SupportsMainJoRun)create(type, "RecoveryBackupEnforcePreconditionsAfterLock"),
						(SupportsMainJoRun) selectAndLockTransporters
				),
				CollectionUtils.arlm((SupportsPostJoRun) selectAndLockTransporters));

		// For example, verification on and discard null gives FLASH_BOOT_WITH_DISCARD with main
		// steps lock verification resources, data copy, verification, and a post list of
		// transporters only. Verification off gives FLASH_BOOT with the data copy as the fifth
		// main step and as a post step.
		JobObjectAction flashBootDataCopy = create(discardAfterBoot ? FlashBootDataCopy.ACTION.FLASH_BOOT_WITH_DISCARD : FlashBootDataCopy.ACTION.FLASH_BOOT);
		if(runVmVerification)
		{
			response.getMainRunActions()
					.addAll(CollectionUtils.arl(
							(SupportsMainJoRun)create(EventConstants.ACTIVITY.VM_VERIFICATION, "VmwareLockVmVerificationResources"),
							(SupportsMainJoRun)flashBootDataCopy,
							(SupportsMainJoRun)create(EventConstants.ACTIVITY.VM_VERIFICATION, "VmwareFlashBootVmVerification")));
		}
		else
		{
			response.getMainRunActions().add((SupportsMainJoRun)flashBootDataCopy);
		}

		// In FLASH_BOOT_WITH_DISCARD mode the data copy is left out of the post-run list;
		// otherwise the same instance is added after the transporters.
		if(!discardAfterBoot)
		{
			response.getPostRunActions().add((SupportsPostJoRun) flashBootDataCopy);
		}

		return response;
	}

	private JobObjectAction create(FlashBootDataCopy.ACTION action)
	{
		// The cast throws ClassCastException if the created action is not a FlashBootDataCopy. The
		// mode is set before the caller places the instance in any list.
		FlashBootDataCopy flashBootDataCopy = (FlashBootDataCopy) create(EventConstants.ACTIVITY.FLASH_BOOT, "VmwareFlashBootDataCopy");
		flashBootDataCopy.setAction(action);
		return flashBootDataCopy;
	}
//endregion
}
