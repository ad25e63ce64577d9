/*
 * Gives the job execution step framework the ordered logical steps that a Hyper-V backup or
 * replication run goes through, chosen by job type. The source item's inventory type is resolved
 * from its VID and passed to a helper for each job type. Both helpers return the same fixed list
 * whatever type they receive.
 */
package com.company.product.hypervisors.hyperv.job.executionStep.integration;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class HypervJobExecutionStepIntegration implements JobExecutionStepIntegration {

    @Override
    public List<LogicalStep.STEP> getLogicalSteps(Job.TYPE type, String sourceVid) {
        // The type lookup runs before the switch, so it happens even for job types that end up
        // with null.
        HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromVid(sourceVid).getType();
        switch (type) {
            case BACKUP:
                return getBackupLogicalSteps(hasTypeId);
            case REPLICATION:
                return getReplicationLogicalSteps(hasTypeId);
            // Job types other than BACKUP and REPLICATION get null rather than an empty list, so
            // callers must check for it.
            default:
                return null;
        }
    }

    /**
     * The HasTypeId argument is not read; every source gets the same ten steps, from INIT to
     * COMPLETE.
     */
    private List<LogicalStep.STEP> getBackupLogicalSteps(HasTypeId type) {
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
                LogicalStep.STEP.COMPLETE);
    }

    /**
     * These are the same ten steps in the same order as the backup list, but kept as a separate
     * copy, so a change to one list does not reach the other.
     */
    private List<LogicalStep.STEP> getReplicationLogicalSteps(HasTypeId type) {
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
                LogicalStep.STEP.COMPLETE);
    }
}
