/*
 * Supplies the actions for a Nutanix job that recovers VMs from tape, as a main list and a
 * post-run list returned together. The strategy registers itself at startup under the
 * recovery-from-tape job type and Nutanix. The overridden hook takes no job context and builds
 * both lists from scratch on each call. Four actions are built once and placed in both lists, so
 * the same instances run in both phases, while the tape-specific steps each appear in one list
 * only.
 */
package com.company.product.hypervisors.nutanix.job.run.strategy.job;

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

@Component("NutanixRecoveryFromTapeJobRunStrategy")
public class RecoveryFromTapeJobRunStrategy extends AbstractRecoveryFromTapeJobRunStrategy {

    /**
     * Follows the same registration pattern as the other strategies here: the container bean named
     * beanName must be a JobRunStrategy, or startup fails with ClassCastException.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS_FROM_TAPE, CommonConstants.HvType.NUTANIX, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * The main list of 10 entries adds CreateTapeCartridgeExecutionOrder right after
     * CreateExecutionSteps; the post-run list of 10 entries ejects the cartridge and unlocks tape
     * resources right after ApplyJobEditChanges.
     */
    @Override
    public GetJobActionsResponse getRecoveryFromTapeToVmJobActions() {
        // Every action in both lists uses this tape-to-VM recovery activity.
        EventConstants.ACTIVITY ACTIVITY_TYPE = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_VM;

        // Shared between both lists. ManageJobTransporterLoad, by contrast, is created inline and
        // appears only in the post-run list, so no main-phase instance of it exists.
        JobAction lockJob = create(ACTIVITY_TYPE, "LockJob");
        JobAction refreshStorageInfo = create(ACTIVITY_TYPE, "RefreshStorageInfo");
        JobAction declareJobState = create(ACTIVITY_TYPE, "DeclareJobState");
        JobAction runLocalExecutable = create(ACTIVITY_TYPE, "RunLocalExecutable");

        // As in the backup strategy, the casts run while the lists are built, so a created action
        // missing SupportsMainRun or SupportsPostRun fails this call with ClassCastException.
        return new GetJobActionsResponse(
                CollectionUtils.arl(
                        /*-- main actions sequence start --*/
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(ACTIVITY_TYPE, "CreateExecutionSteps"),
                        (SupportsMainRun) create(ACTIVITY_TYPE, "CreateTapeCartridgeExecutionOrder"),
                        (SupportsMainRun) refreshStorageInfo,
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) create(ACTIVITY_TYPE, "RefreshJobVirtualInfrastructure"),
                        (SupportsMainRun) create(ACTIVITY_TYPE, "NutanixDetectTransporterAvailability"),
                        (SupportsMainRun) create(ACTIVITY_TYPE, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(ACTIVITY_TYPE, "RunExecutionSteps")
                        /*-- main actions sequence end --*/
                ),
                CollectionUtils.arl(
                        (SupportsPostRun) create(ACTIVITY_TYPE, "ApplyJobEditChanges"), // saves metadata has to be first
                        (SupportsPostRun) create(ACTIVITY_TYPE, "EjectTapeCartridge"),
                        (SupportsPostRun) create(ACTIVITY_TYPE, "UnlockTapeResources"),
                        (SupportsPostRun) create(ACTIVITY_TYPE, "ManageJobTransporterLoad"),
                        (SupportsPostRun) runLocalExecutable,
                        (SupportsPostRun) refreshStorageInfo,
                        (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(ACTIVITY_TYPE, "SendJobReport"),
                        (SupportsPostRun) lockJob,
                        (SupportsPostRun) create(ACTIVITY_TYPE, "ApplySaveSlot")
                )
        );
    }

}
