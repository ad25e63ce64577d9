/*
 * Supplies the ordered logical steps shown for AWS backup and replication jobs. getLogicalSteps
 * resolves the source item's type from its vid and then picks a step list by job type. Both lists
 * start with INIT and end with COMPLETE, and the list order is kept as given.
 */
package com.company.product.hypervisors.aws.job.executionStep.integration;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class AwsJobExecutionStepIntegration implements JobExecutionStepIntegration {

    @Override
    public List<LogicalStep.STEP> getLogicalSteps(final Job.TYPE type, final String sourceVid) {
        // The type is resolved from the vid before the switch, so it happens for every job type,
        // including those that end up with null.
        final HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromVid(sourceVid).getType();
        switch (type) {
            case BACKUP:
                return getBackupLogicalSteps(hasTypeId);
            case REPLICATION:
                return getReplicationLogicalSteps(hasTypeId);
            default:
                // Job types other than BACKUP and REPLICATION get null, not an empty list, so
                // callers must check for null.
                return null;
        }
    }

    /**
     * The backup list inserts WAIT_FOR_TRANSPORTER and BANDWIDTH_ALLOCATION between INIT and
     * REMOVING_OLD_SNAPSHOTS, giving nine steps.
     */
    private List<LogicalStep.STEP> getBackupLogicalSteps(final HasTypeId type) {
        return CollectionUtils.arl(
                LogicalStep.STEP.INIT,
                LogicalStep.STEP.WAIT_FOR_TRANSPORTER,
                LogicalStep.STEP.BANDWIDTH_ALLOCATION,
                LogicalStep.STEP.REMOVING_OLD_SNAPSHOTS,
                LogicalStep.STEP.DATA_TRANSFER,
                LogicalStep.STEP.EXCHANGE_LOGS_TRUNCATION,
                LogicalStep.STEP.SQL_SERVER_LOGS_TRUNCATION,
                LogicalStep.STEP.APPLY_RETENTION_POLICY,
                LogicalStep.STEP.COMPLETE);
    }

    /**
     * This is the backup sequence without the transporter wait and bandwidth allocation, giving
     * seven steps.
     */
    private List<LogicalStep.STEP> getReplicationLogicalSteps(final HasTypeId type) {
        return CollectionUtils.arl(
                LogicalStep.STEP.INIT,
                LogicalStep.STEP.REMOVING_OLD_SNAPSHOTS,
                LogicalStep.STEP.DATA_TRANSFER,
                LogicalStep.STEP.EXCHANGE_LOGS_TRUNCATION,
                LogicalStep.STEP.SQL_SERVER_LOGS_TRUNCATION,
                LogicalStep.STEP.APPLY_RETENTION_POLICY,
                LogicalStep.STEP.COMPLETE);
    }
}
