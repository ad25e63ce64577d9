/*
 * Tells the job-execution framework which logical steps a physical job passes through. Only backup
 * jobs get a step list, after their source vid is resolved to an inventory type, and every other
 * job type gets null.
 */
package com.company.product.hypervisors.physical.job.executionStep.integration;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class PhysicalJobExecutionStepIntegration implements JobExecutionStepIntegration{

    @Override
    public List<LogicalStep.STEP> getLogicalSteps(Job.TYPE type, String sourceVid) {
        // BACKUP is the only case, so every other type drops out of the switch to the null return,
        // and a null type throws NullPointerException at the switch.
        switch(type){
            case BACKUP:
                // The source's inventory type is looked up and passed along, although the list
                // built below does not read it.
                final HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromVid(sourceVid).getType();
                return getBackupLogicalSteps(hasTypeId);
        }
        return null;
    }

    private List<LogicalStep.STEP> getBackupLogicalSteps(HasTypeId type) {
        // This is a new list on each call, in the order given here. The Exchange and SQL Server
        // log truncation steps are included whatever the source type.
        return CollectionUtils.arl(LogicalStep.STEP.INIT,
                LogicalStep.STEP.WAIT_FOR_TRANSPORTER,
                LogicalStep.STEP.BANDWIDTH_ALLOCATION,
                LogicalStep.STEP.DATA_TRANSFER,
                LogicalStep.STEP.APPLY_RETENTION_POLICY,
                LogicalStep.STEP.EXCHANGE_LOGS_TRUNCATION,
                LogicalStep.STEP.SQL_SERVER_LOGS_TRUNCATION,
                LogicalStep.STEP.COMPLETE);
    }
}
