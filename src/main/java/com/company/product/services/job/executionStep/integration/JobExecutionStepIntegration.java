/*
 * Lookup contract that maps a job type and a source id to logical steps; results may be null.
 */
package com.company.product.services.job.executionStep.integration;

import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

public interface JobExecutionStepIntegration {

    List<LogicalStep.STEP> getLogicalSteps(Job.TYPE type, String sourceVid);

}
