/*
 * Plugs vCloud into job execution step handling but declares no logical steps, returning null for
 * every job type and source id, so callers must tolerate a null step list.
 */
package com.company.product.hypervisors.vcloud.job.executionStep.integration;

import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class VcloudJobExecutionStepIntegration implements JobExecutionStepIntegration {
    @Override
    public List<LogicalStep.STEP> getLogicalSteps(Job.TYPE type, String sourceVid) {
        return null;
    }
}
