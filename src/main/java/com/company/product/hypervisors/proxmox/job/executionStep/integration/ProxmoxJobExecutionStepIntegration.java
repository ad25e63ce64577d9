/*
 * Tells the job engine which logical steps a Proxmox job reports. getLogicalSteps resolves the
 * source's inventory type from its vid, then picks the step list by job type. Backup and
 * replication get the same ten steps in the same order, from INIT to COMPLETE.
 */
package com.company.product.hypervisors.proxmox.job.executionStep.integration;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ProxmoxJobExecutionStepIntegration implements JobExecutionStepIntegration {


    @Override
    public List<LogicalStep.STEP> getLogicalSteps(Job.TYPE jobType, String sourceVid) {
        // The type lookup runs before the switch, so the vid is resolved even for job types that
        // get no steps.
        HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromVid(sourceVid).getType();
        switch (jobType) {
            case BACKUP:
                return getBackupLogicalSteps(hasTypeId);
            case REPLICATION:
                return getReplicationLogicalSteps(hasTypeId);
            default:
                // Job types other than BACKUP and REPLICATION yield null rather than an empty
                // list, so callers must null-check.
                return null;
        }
    }

    private List<LogicalStep.STEP> getBackupLogicalSteps(HasTypeId hasTypeId) {

        // The list keeps the steps in a fixed order: transporter wait and bandwidth allocation
        // precede snapshot cleanup and DATA_TRANSFER, and COMPLETE is last.
        return CollectionUtils.arl(
                LogicalStep.STEP.INIT,
                LogicalStep.STEP.WAIT_FOR_TRANSPORTER,
                LogicalStep.STEP.BANDWIDTH_ALLOCATION,
                LogicalStep.STEP.REMOVING_OLD_SNAPSHOTS,
                LogicalStep.STEP.DATA_TRANSFER,
                LogicalStep.STEP.EXCHANGE_LOGS_TRUNCATION,
                LogicalStep.STEP.SQL_SERVER_LOGS_TRUNCATION,
                LogicalStep.STEP.APPLY_RETENTION_POLICY,
                LogicalStep.STEP.VM_VERIFICATION,
                LogicalStep.STEP.COMPLETE
        );
    }

    private List<LogicalStep.STEP> getReplicationLogicalSteps(HasTypeId hasTypeId) {
        // Identical to the backup list; a change to one does not carry over to the other.
        return CollectionUtils.arl(
                LogicalStep.STEP.INIT,
                LogicalStep.STEP.WAIT_FOR_TRANSPORTER,
                LogicalStep.STEP.BANDWIDTH_ALLOCATION,
                LogicalStep.STEP.REMOVING_OLD_SNAPSHOTS,
                LogicalStep.STEP.DATA_TRANSFER,
                LogicalStep.STEP.EXCHANGE_LOGS_TRUNCATION,
                LogicalStep.STEP.SQL_SERVER_LOGS_TRUNCATION,
                LogicalStep.STEP.APPLY_RETENTION_POLICY,
                LogicalStep.STEP.VM_VERIFICATION,
                LogicalStep.STEP.COMPLETE
        );
    }
}
