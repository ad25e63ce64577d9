/*
 * Spring bean implementing the logical-step lookup, so it can be injected wherever the interface
 * is required.
 */
package com.company.product.services.job.executionStep.integration;

import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class DefaultJobExecutionStepIntegration implements JobExecutionStepIntegration {

    @Override
    public List<LogicalStep.STEP> getLogicalSteps(Job.TYPE type, String sourceVid) {
        // Gives null for every type and source id, so callers must check for null before
        // iterating.
        return null;
    }

}
