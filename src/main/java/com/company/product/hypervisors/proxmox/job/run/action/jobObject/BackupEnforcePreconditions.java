package com.company.product.hypervisors.proxmox.job.run.action.jobObject;

import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackupJob;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Preconditions of a Proxmox VE VM backup once its resources are locked: the VM's changes since the last run (ICT)
 * are applied, the target repository must be attached and consistent and the object's target backup must be usable.
 */
@Component(BackupEnforcePreconditions.BEAN_NAME)
@Scope("prototype")
public class BackupEnforcePreconditions extends AbstractEnforcePreconditionsForBackupJob {

    public static final String BEAN_NAME = "ProxmoxBackupEnforcePreconditionsAfterLock";

    /**
     * The checks end the INIT logical step of the object.
     */
    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return LogicalStep.STEP.INIT;
    }
}
