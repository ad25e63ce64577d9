/*
 * Passes the transport modes that a source or target transporter reports for one execution step,
 * together with the step's id and the side flag, to JobExecutionStepService.updateTransportModes;
 * a listener built without a step ignores every report.
 */
package com.company.product.services.job.run.jobRunner.reporting;

import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.JobOptions;

import java.util.Set;

/**
 * Stores the transport modes that the source or target transporter reported for one execution
 * step.
 */
public class StepTransportModeListener {

    private final JobExecutionStep jobExecutionStep;
    private final JobExecutionStepService jobExecutionStepService;

    public StepTransportModeListener(JobExecutionStep jobExecutionStep, JobExecutionStepService jobExecutionStepService) {
        this.jobExecutionStep = jobExecutionStep;
        this.jobExecutionStepService = jobExecutionStepService;
    }

    public void reportTransportModes(Set<JobOptions.TRANSPORTER_MODE> transportModes, boolean isSource) {
        // A null step or a null mode set turns the report into a no-op, so callers need not check
        // either one.
        if (jobExecutionStep == null || transportModes == null) {
            return;
        }
        // isSource tells the service whether the modes belong to the source or the target
        // transporter.
        jobExecutionStepService.updateTransportModes(jobExecutionStep.getId(), transportModes, isSource);
    }
}
