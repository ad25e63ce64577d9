/*
 * Answers the job framework's request for NAS logical execution steps. The switch has only a
 * default branch, so every job type and source vid yields null rather than a list.
 */
package com.company.product.hypervisors.nas.job.executionStep.integration;

import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class NasJobExecutionStepIntegration implements JobExecutionStepIntegration {

    @Override
    public List<LogicalStep.STEP> getLogicalSteps(Job.TYPE type, String sourceVid) {
        switch (type) {
            default: {
                return null;
            }
        }
    }

}
