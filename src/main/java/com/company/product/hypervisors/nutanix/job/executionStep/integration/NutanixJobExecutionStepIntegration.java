/*
 * Supplies the logical steps listed for Nutanix jobs to the job execution step framework. Only
 * backup jobs get a list: the source's type is looked up from its vid through the inventory type
 * service, and a fixed seven-step sequence is returned. Every other job type yields null.
 */
package com.company.product.hypervisors.nutanix.job.executionStep.integration;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class NutanixJobExecutionStepIntegration implements JobExecutionStepIntegration {

    @Override
    public List<LogicalStep.STEP> getLogicalSteps(Job.TYPE type, String sourceVid) {
        switch (type){
            case BACKUP:
                HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromVid(sourceVid).getType();
                return getBackupLogicalSteps(hasTypeId);
            // Callers get null rather than an empty list for any non-backup job type.
            default: return null;
        }
    }

    private List<LogicalStep.STEP> getBackupLogicalSteps(HasTypeId type){
        // The same seven steps, from INIT to COMPLETE in this order, are returned for every backup
        // source.
        return CollectionUtils.arl(
                LogicalStep.STEP.INIT,
                LogicalStep.STEP.WAIT_FOR_TRANSPORTER,
                LogicalStep.STEP.BANDWIDTH_ALLOCATION,
                LogicalStep.STEP.REMOVING_OLD_SNAPSHOTS,
                LogicalStep.STEP.DATA_TRANSFER,
                LogicalStep.STEP.APPLY_RETENTION_POLICY,
                LogicalStep.STEP.COMPLETE
        );
    }
}
