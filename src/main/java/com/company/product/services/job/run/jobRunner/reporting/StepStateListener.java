package com.company.product.services.job.run.jobRunner.reporting;

import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.services.job.executionStep.model.JobExecutionStep;

import java.util.List;

/**
 * Receives the state changes and the logical steps of one job object (execution step).
 */
public interface StepStateListener {

    void reportJobObjectState(JobExecutionStep.STATE state);

    /**
     * @return true when the logical steps were taken
     */
    boolean reportJobObjectLogicalStep(List<LogicalStepInfo> logicalStepsInfo);
}
