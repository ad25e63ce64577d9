/*
 * Supplies the actions for restoring an AWS backup from tape to a VM and registers itself for the
 * RECOVERY_VMS_FROM_TAPE job type on the AWS hypervisor type. After injection, init registers the
 * container-managed bean with jobRunnerService. getRecoveryFromTapeToVmJobActions, an override
 * from the tape base class that receives no run context, builds 10 main-run actions and 9 post-run
 * actions, all under one activity type.
 */
package com.company.product.hypervisors.aws.job.run.strategy.job;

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

/**
 * The explicit name separates this bean from same-named tape strategy classes in other packages.
 */
@Component("AwsRecoveryFromTapeJobRunStrategy")
public class RecoveryFromTapeJobRunStrategy
    extends AbstractRecoveryFromTapeJobRunStrategy {

    /**
     * Registers the bean that beanFactory holds under beanName, not this, once injection is
     * complete.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(
            Job.TYPE.RECOVERY_VMS_FROM_TAPE,
            CommonConstants.HvType.AWS,
            (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getRecoveryFromTapeToVmJobActions() {
        // RECOVER_BACKUP_FROM_TAPE_TO_VM is the activity for every action created below.
        final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_VM;

        // LockJob, DeclareJobState and RunLocalExecutable are the only shared objects placed in
        // both lists. ManageJobTransporterLoad is created for the post list alone, so unlike
        // backup and recovery it has no main-run slot. ApplyJobEditChanges is created inline and
        // never configured.
        JobAction lockJob = create(type, "LockJob");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");


        // CreateTapeCartridgeExecutionOrder comes right after CreateExecutionSteps. In the post
        // list, EjectTapeCartridge, UnlockTapeResources and ManageJobTransporterLoad run before the
        // shared actions and LockJob. Unlike the recovery and backup strategies, there is no
        // RefreshInaccessibleTransporter here.
        return new GetJobActionsResponse(
            CollectionUtils.arl(new SupportsMainRun[]{
                (SupportsMainRun) lockJob,
                (SupportsMainRun) create(type, "CreateExecutionSteps"),
                (SupportsMainRun) create(type, "CreateTapeCartridgeExecutionOrder"),
                (SupportsMainRun) declareJobState,
                (SupportsMainRun) runLocalExecutable,
                (SupportsMainRun) create(type, "WaitForTransporterDeployment"),
                (SupportsMainRun) create(type, "RefreshJobVirtualInfrastructure"),
                (SupportsMainRun) create(type, "AwsDetectTransporterAvailability"),
                (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                (SupportsMainRun) create(type, "RunExecutionSteps")
            }),
            CollectionUtils.arl(new SupportsPostRun[]{
                (SupportsPostRun) create(type, "ApplyJobEditChanges"),
                (SupportsPostRun) create(type, "EjectTapeCartridge"),
                (SupportsPostRun) create(type, "UnlockTapeResources"),
                (SupportsPostRun) create(type, "ManageJobTransporterLoad"),
                (SupportsPostRun) runLocalExecutable,
                (SupportsPostRun) declareJobState,
                (SupportsPostRun) create(type, "SendJobReport"),
                (SupportsPostRun) lockJob,
                (SupportsPostRun) create(type, "ApplySaveSlot")
            })
        );
    }
}
