package com.company.product.hypervisors.vmware.job.executionStep.integration;

import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The logical steps a VMware backup or replication of a VM goes through, in execution order, as
 * the job run reports them: waiting for a transporter and bandwidth, removing the snapshots of
 * earlier runs, the data transfer, the log truncation of application-aware processing, the
 * retention policy and the verification of the copy. Other job types report no steps.
 */
@Service
public class VmwareJobExecutionStepIntegration implements JobExecutionStepIntegration {

    @Override
    public List<LogicalStep.STEP> getLogicalSteps(Job.TYPE type, String sourceVid) {
        switch (type) {
            case BACKUP:
            case REPLICATION:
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
            default:
                return null;
        }
    }
}
