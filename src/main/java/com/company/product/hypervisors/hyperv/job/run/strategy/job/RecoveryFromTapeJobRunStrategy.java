/*
 * Provides the Hyper-V action lists for recovering VMs from tape, by overriding the recovery-to-VM
 * hook of the tape recovery base strategy. When the bean is initialised it registers itself for
 * the RECOVERY_VMS_FROM_TAPE job type on HYPERV. The lock, job state and local executable actions
 * are each created once and used in both the main run and the post run.
 */
package com.company.product.hypervisors.hyperv.job.run.strategy.job;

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

@Component("HypervRecoveryFromTapeJobRunStrategy")
public class RecoveryFromTapeJobRunStrategy extends AbstractRecoveryFromTapeJobRunStrategy {

    @SuppressWarnings("unused")
    @PostConstruct
    private void init() {
        // Registration uses the bean looked up by its own name from the bean factory.
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS_FROM_TAPE, CommonConstants.HvType.HYPERV, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getRecoveryFromTapeToVmJobActions() {
        // Every action here is created with the tape-to-VM recovery activity.
        final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_VM;

        JobAction lockJob = create(type, "LockJob");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");

        // The tape cartridge order is created right after the execution steps and before they run.
        // RefreshJobVirtualInfrastructure is used as created, without the skip-VM-refresh setting
        // the other strategies apply. After the edit changes, the post run ejects the cartridge
        // and unlocks the tape resources before handling transporter load, and it ends with
        // lockJob and ApplySaveSlot.
        return new GetJobActionsResponse(
                CollectionUtils.arl((SupportsMainRun) lockJob,
                    (SupportsMainRun) create(type, "CreateExecutionSteps"),
                    (SupportsMainRun) create(type, "CreateTapeCartridgeExecutionOrder"),
                    (SupportsMainRun) declareJobState,
                    (SupportsMainRun) runLocalExecutable,
                    (SupportsMainRun) create(type, "RefreshJobVirtualInfrastructure"),
                    (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                    (SupportsMainRun) create(type, "RunExecutionSteps")),

                CollectionUtils.arl((SupportsPostRun) create(type, "ApplyJobEditChanges"),
                    (SupportsPostRun) create(type, "EjectTapeCartridge"),
                    (SupportsPostRun) create(type, "UnlockTapeResources"),
                    (SupportsPostRun) create(type, "ManageJobTransporterLoad"),
                    (SupportsPostRun) runLocalExecutable,
                    (SupportsPostRun) declareJobState,
                    (SupportsPostRun) create(type, "SendJobReport"),
                    (SupportsPostRun) lockJob,
                    (SupportsPostRun) create(type, "ApplySaveSlot")));

    }

}
