/*
 * Plans the actions for booting a physical host's backup as a VMware VM, and is registered for
 * (FLASH_BOOT, PHYSICAL). For RUN the plan depends on the FlashBootJobState phase read from the
 * run context. STARTING builds the boot plan from the job options. DISCARDING, RUNNING_VMS and
 * FAILED build a discard plan, unless the object's own status is already FAILED or DISCARDED, in
 * which case it gets an empty plan. The boot plan can wrap the data copy in VM verification steps,
 * which need a license, and the options decide whether the copy also runs as a post action. Each
 * data-copy action is a FlashBootDataCopy given its mode before it is returned.
 */
package com.company.product.hypervisors.physical.job.run.strategy.jobObject.p2v;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.job.run.action.jobObject.dataCopy.p2v.FlashBootDataCopy;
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

/**
 * Extension point for P2V Flash Boot
 */
@Component("PhysicalToVmwareFlashBootJobObjectRunStrategy")
public class FlashBootJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

	/**
	 * Registers the bean the factory returns for beanName against (FLASH_BOOT, PHYSICAL).
	 */
	@PostConstruct
	private void init()
	{
		jobRunnerService.register(Job.TYPE.FLASH_BOOT, CommonConstants.HvType.PHYSICAL, (JobObjectRunStrategy) beanFactory.getBean(beanName));
	}

	@Override
	public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext ctx)
	{
		if (actionType != JobObjectRunStrategy.ACTION_TYPE.RUN)
			throw new FeatureNotSupportedException("unsupported action: " + actionType);

		final EventConstants.ACTIVITY activity = EventConstants.ACTIVITY.FLASH_BOOT;
		// The phase comes from the FlashBootJobState in the run context, not from the object. The
		// object's own status is checked only in the discard branch.
		final FlashBootJobState.STATE state = ctx.getActionState(FlashBootJobState.class).getState();
		switch (state)
		{
			case STARTING:
				return createFlashBootList(activity, ctx.getJob().getJobOptions());
			case DISCARDING:
			case RUNNING_VMS:
			case FAILED:
				// An object already FAILED or DISCARDED gets no actions, so nothing is locked or
				// discarded for it again. Every other status goes through lock and discard.
				JobObjectRuntimeInfo.STATUS jobObjectStatus = sourceObject.getJobObjectRuntimeInfo().getStatus();
				if (JobObjectRuntimeInfo.STATUS.FAILED == jobObjectStatus || JobObjectRuntimeInfo.STATUS.DISCARDED == jobObjectStatus) {
					return createEmptyDiscardList(jobObjectStatus);
				} else {
					return createDiscardList(activity);
				}
			// Reached for any FlashBootJobState value not listed in the cases above.
			default:
				throw new FeatureNotSupportedException("unsupported flash boot state: " + state);
		}
	}

	/**
	 * Both lists are empty, so the outcome comes only from the defaults. A FAILED object reports
	 * FAILED under FLASH_BOOT, and a DISCARDED one reports SKIPPED.
	 */
	private GetJobObjectActionsResponse createEmptyDiscardList(JobObjectRuntimeInfo.STATUS jobObjectStatus) {
		GetJobObjectActionsResponse success = new GetJobObjectActionsResponse(Collections.emptyList(), Collections.emptyList());
		success.setDefaultActivity(EventConstants.ACTIVITY.FLASH_BOOT)
				.setDefaultActionResult(JobObjectRuntimeInfo.STATUS.FAILED == jobObjectStatus ? JobObjectRunStrategy.ACTION_RESULT.FAILED : JobObjectRunStrategy.ACTION_RESULT.SKIPPED);
		return success;
	}

	private GetJobObjectActionsResponse createDiscardList(final EventConstants.ACTIVITY activity)
	{
		// The same DISCARD-mode instance runs in the main list after FlashBootLockResources, and
		// again as the only post action.
		final JobObjectAction flashBootDataCopy = create(FlashBootDataCopy.ACTION.DISCARD);
		return new GetJobObjectActionsResponse(
			CollectionUtils.arl(
				(SupportsMainJoRun) super.create(activity, "FlashBootLockResources"),
				(SupportsMainJoRun) flashBootDataCopy
			),
			CollectionUtils.arl(
				(SupportsPostJoRun) flashBootDataCopy //detach DC, resume HV, discard VMs
			)
		);
	}

	/**
	 * Builds the flash boot actions; with VM verification enabled the verification actions wrap the data copy,
	 * and the data copy runs as a post action unless it discards after boot.
	 */
	private GetJobObjectActionsResponse createFlashBootList(final EventConstants.ACTIVITY activity, JobOptions jobOptions)
	{
		boolean licenseAllowsSv = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_FLASH_VM_BOOT_VERIFICATION, false);
		boolean runVmVerification = JobOptions.VM_VERIFICATION_TYPE.NONE != jobOptions.getVmVerificationType();
		// A missing discard option counts as true. With verification on and
		// getVmVerificationDiscard() null, doDiscard and discardAfterBoot are both true. With
		// verification off, discardAfterBoot is false whatever the option says.
		boolean doDiscard = ObjectUtils.firstNonNull(jobOptions.getVmVerificationDiscard(), true);
		boolean discardAfterBoot = runVmVerification && doDiscard;

		// Verification requested without the license fails the whole plan before any action is
		// created.
		if (runVmVerification && !licenseAllowsSv) {
			throw new FeatureNotSupportedException("VM verification is set but the license prohibits");
		}

		// The transporter action closes the fixed part of the main list and opens the post list,
		// ahead of any data-copy cleanup added below.
		JobObjectAction selectAndLockTransporters = super.create(activity, "PhysicalSelectAndLockTransporters");
		GetJobObjectActionsResponse response = new GetJobObjectActionsResponse(
				CollectionUtils.arlm(
						(SupportsMainJoRun) super.create(activity, "RecoveryBackupEnforcePreconditionsBeforeLock"),
						(SupportsMainJoRun) super.create(activity, "FlashBootLockResources"),
						(SupportsMainJoRun) super.create(activity, "RecoveryBackupEnforcePreconditionsAfterLock"),
						(SupportsMainJoRun) selectAndLockTransporters
				),
				CollectionUtils.arlm(
						(SupportsPostJoRun) selectAndLockTransporters //unlock
				)
		);

		// Mode trace: verification on with discard unset or true gives FLASH_BOOT_WITH_DISCARD.
		// Verification off, or on with discard false, gives FLASH_BOOT.
		JobObjectAction flashBootDataCopy = create(
				discardAfterBoot ? FlashBootDataCopy.ACTION.FLASH_BOOT_WITH_DISCARD : FlashBootDataCopy.ACTION.FLASH_BOOT);
		if (runVmVerification)
		{
			// This needs the list from getMainRunActions() to accept additions. Verification
			// resources are locked before the copy, and the verification step follows it.
			response.getMainRunActions().addAll(CollectionUtils.arl(
					(SupportsMainJoRun) super.create(EventConstants.ACTIVITY.VM_VERIFICATION, "VmwareLockVmVerificationResources"),
					(SupportsMainJoRun) flashBootDataCopy,
					(SupportsMainJoRun) super.create(EventConstants.ACTIVITY.VM_VERIFICATION, "VmwareFlashBootVmVerification")
			));
		}
		else
		{
			response.getMainRunActions().add((SupportsMainJoRun) flashBootDataCopy);
		}

		// When discardAfterBoot is false the copy is also a post action after the transporters.
		// When it is true, the post list holds only the transporter action.
		if (!discardAfterBoot) {
			response.getPostRunActions().add((SupportsPostJoRun) flashBootDataCopy);
		}

		return response;
	}


	/**
	 * The parameter named discard sets whatever mode it is given, not only DISCARD. The cast needs
	 * the action created under PhysicalToVmwareFlashBootDataCopy to be a FlashBootDataCopy, or a
	 * ClassCastException is thrown.
	 */
	private JobObjectAction create(FlashBootDataCopy.ACTION discard) {
		FlashBootDataCopy action = (FlashBootDataCopy) super.create(EventConstants.ACTIVITY.FLASH_BOOT, "PhysicalToVmwareFlashBootDataCopy");
		action.setAction(discard);
		return action;
	}

}
