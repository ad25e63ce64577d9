package com.company.product.services.job.executionStep.model;

/**
 * A logical step of processing one job object (e.g. waiting for a transporter, data transfer,
 * applying retention). The steps a hypervisor shows for a job type come from its
 * JobExecutionStepIntegration; the actions of the run report which step an object is in.
 */
public class LogicalStep {

    public enum STEP {
        INIT,
        WAIT_FOR_TRANSPORTER,
        BANDWIDTH_ALLOCATION,
        REMOVING_OLD_SNAPSHOTS,
        DATA_TRANSFER,
        EXCHANGE_LOGS_TRUNCATION,
        SQL_SERVER_LOGS_TRUNCATION,
        APPLY_RETENTION_POLICY,
        VM_VERIFICATION,
        COMPLETE
    }

    private LogicalStep() {
    }
}
