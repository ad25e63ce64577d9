/*
 * Builds the per-source-object action lists for Hyper-V flash boot. It picks the list from the
 * job-wide FlashBootJobState held in the run context, and registers itself for the flash boot job
 * type and the Hyper-V type at startup. In the STARTING state it builds the boot list, which
 * checks the license and job options and may add VM verification. In the FAILED, RUNNING_VMS or
 * DISCARDING states it builds a discard list. If the object has already failed or been discarded,
 * it instead returns empty lists with a default activity and result. Every data copy step is one
 * HypervFlashBootDataCopy action whose mode is set by the private create overload.
 */
package com.company.product.hypervisors.hyperv.job.run.strategy.jobObject;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.job.run.action.jobObject.dataCopy.FlashBootDataCopy;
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
 * Job object run strategy flow for Hyper-V flash boot.
 */
@Component("HypervFlashBootJobObjectRunStrategy")
public class FlashBootJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    @PostConstruct
    private void init() {
        // Registers the container's bean for this name under the flash boot job type.
        jobRunnerService.register(Job.TYPE.FLASH_BOOT, CommonConstants.HvType.HYPERV, (JobObjectRunStrategy) this.beanFactory.getBean(this.beanName));
    }

    @Override
    public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context) {
        if (actionType == JobObjectRunStrategy.ACTION_TYPE.RUN) {
            EventConstants.ACTIVITY type = EventConstants.ACTIVITY.FLASH_BOOT;
            // The state comes from the whole job run, not from sourceObject. Objects in the same
            // state differ only through their own runtime status below.
            FlashBootJobState.STATE state = context.getActionState(FlashBootJobState.class).getState();
            switch (state) {
                case STARTING:
                    return createFlashBootList(type, context.getJob().getJobOptions());
                case FAILED:
                case RUNNING_VMS:
                case DISCARDING:
                    // Example: in DISCARDING with an object whose status is FAILED, the condition
                    // is false and empty lists with a FAILED default result are returned. Any
                    // status other than FAILED or DISCARDED gets the lock and discard actions.
                    JobObjectRuntimeInfo.STATUS jobObjectStatus = sourceObject.getJobObjectRuntimeInfo().getStatus();
                    if (JobObjectRuntimeInfo.STATUS.FAILED != jobObjectStatus && JobObjectRuntimeInfo.STATUS.DISCARDED != jobObjectStatus) {
                        return createDiscardList(type);
                    } else {
                        return createEmptyDiscardList(jobObjectStatus);
                    }
                default:
                    // Any state not listed above, including one added to the enum later, is
                    // rejected here.
                    throw new FeatureNotSupportedException("unsupported flash boot state: " + state);
            }
        } else {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }
    }

    /**
     * Called only for FAILED or DISCARDED status. FAILED maps to a FAILED default result and
     * DISCARDED maps to SKIPPED, both under the flash boot activity.
     */
    private GetJobObjectActionsResponse createEmptyDiscardList(JobObjectRuntimeInfo.STATUS jobObjectStatus) {
        GetJobObjectActionsResponse response = new GetJobObjectActionsResponse(Collections.emptyList(), Collections.emptyList());
        response.setDefaultActivity(EventConstants.ACTIVITY.FLASH_BOOT)
                .setDefaultActionResult(JobObjectRuntimeInfo.STATUS.FAILED == jobObjectStatus ? JobObjectRunStrategy.ACTION_RESULT.FAILED : JobObjectRunStrategy.ACTION_RESULT.SKIPPED);
        return response;
    }

    private GetJobObjectActionsResponse createDiscardList(EventConstants.ACTIVITY type) {
        // One discard data copy instance serves as both the main action and the post action.
        JobObjectAction flashBootDataCopy = create(FlashBootDataCopy.ACTION.DISCARD);
        return new GetJobObjectActionsResponse(
                CollectionUtils.arl(new SupportsMainJoRun[]{
                        (SupportsMainJoRun) create(type, "FlashBootLockResources"),
                        (SupportsMainJoRun) flashBootDataCopy,
                }),
                CollectionUtils.arl(new SupportsPostJoRun[]{
                        (SupportsPostJoRun) flashBootDataCopy
                }));
    }

    private GetJobObjectActionsResponse createFlashBootList(EventConstants.ACTIVITY type, JobOptions jobOptions) {
        // Flashboot verification is not enabled by default (boot without discard), enable only when
        // the license and job options allow it.
        boolean licenseAllowsSv = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_FLASH_VM_BOOT_VERIFICATION, false);
        // Any verification type other than NONE turns verification on.
        boolean runVmVerification = JobOptions.VM_VERIFICATION_TYPE.NONE != jobOptions.getVmVerificationType();

        // Default to true if discard value is not set.
        boolean doDiscard = ObjectUtils.firstNonNull(new Boolean[]{jobOptions.getVmVerificationDiscard(), true});
        // Worked cases: verification on and the flag null gives discardAfterBoot true and
        // FLASH_BOOT_WITH_DISCARD mode; verification NONE gives false whatever the flag, so plain
        // FLASH_BOOT mode.
        boolean discardAfterBoot = runVmVerification && doDiscard;

        // Sanity check. Flash boot verification should only run when the license allows for it. The job
        // boot verification option should be disabled when unlicensed.
        if (runVmVerification && !licenseAllowsSv) {
            // This is thrown before any action is created, so an unlicensed verification setting
            // produces no lists at all.
            throw new FeatureNotSupportedException("VM verification is set but the license prohibits");
        }
        // The transporter action is placed last in the main list and alone in the post list, as
        // the same instance.
        JobObjectAction selectAndLockTransporters = create(type, "HypervSelectAndLockTransporters");

        // LOCKING
        GetJobObjectActionsResponse response = new GetJobObjectActionsResponse(
                CollectionUtils.arlm(new SupportsMainJoRun[]{
                        (SupportsMainJoRun) create(type, "RecoveryBackupEnforcePreconditionsBeforeLock"),
                        // Lock the object.
                        (SupportsMainJoRun) create(type, "FlashBootLockResources"),
                        (SupportsMainJoRun) create(type, "RecoveryBackupEnforcePreconditionsAfterLock"),
                        // Create recovery paths on destinations.
                        (SupportsMainJoRun) create(type, "HypervCreateTargetPaths"),
                        // Select proxy and lock transporters.
                        (SupportsMainJoRun) selectAndLockTransporters
                }),
                CollectionUtils.arlm(new SupportsPostJoRun[]{
                        // Unlock transporters
                        (SupportsPostJoRun) selectAndLockTransporters
                })
        );

        // DATACOPY
        JobObjectAction flashBootDataCopy = create(discardAfterBoot ? FlashBootDataCopy.ACTION.FLASH_BOOT_WITH_DISCARD : FlashBootDataCopy.ACTION.FLASH_BOOT);
        // With verification on, the data copy comes between locking the verification resources and
        // the flash boot verification. Without it, only the data copy is appended. Either way
        // these steps follow the transporter action.
        if (runVmVerification) {
            response.getMainRunActions().addAll(CollectionUtils.arl(new SupportsMainJoRun[]{
                    (SupportsMainJoRun) create(EventConstants.ACTIVITY.VM_VERIFICATION, "HypervLockVmVerificationResources"),
                    (SupportsMainJoRun) flashBootDataCopy,
                    (SupportsMainJoRun) create(EventConstants.ACTIVITY.VM_VERIFICATION, "HypervFlashBootVmVerification")
            }));
        } else {
            response.getMainRunActions().add((SupportsMainJoRun) flashBootDataCopy);
        }
        // The data copy joins the post list only when no discard follows the boot, that is, with
        // verification off or with the discard flag false. Otherwise the post list holds only the
        // transporter action.
        if (!discardAfterBoot) {
            response.getPostRunActions().add((SupportsPostJoRun) flashBootDataCopy);
        }

        return response;
    }

    private JobObjectAction create(FlashBootDataCopy.ACTION action) {
        // Overloads the inherited create to build the flash boot data copy under the flash boot
        // activity and set its mode. The cast requires this action name to resolve to a
        // FlashBootDataCopy.
        FlashBootDataCopy flashBootDataCopy = (FlashBootDataCopy) create(EventConstants.ACTIVITY.FLASH_BOOT, "HypervFlashBootDataCopy");
        flashBootDataCopy.setAction(action);
        return flashBootDataCopy;
    }
}
