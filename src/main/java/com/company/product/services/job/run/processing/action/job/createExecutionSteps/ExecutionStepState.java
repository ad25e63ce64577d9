package com.company.product.services.job.run.processing.action.job.createExecutionSteps;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Run state left by CreateExecutionSteps: the planned step of each job object, keyed by the job
 * object's vid, in processing order. The map is synchronized; iterate it under its lock.
 */
public class ExecutionStepState {

    private final Map<String, ExecutionStepMetadata> jobObjectToStep;

    public ExecutionStepState(Map<String, ExecutionStepMetadata> jobObjectToStep) {
        this.jobObjectToStep = Collections.synchronizedMap(new LinkedHashMap<>(jobObjectToStep));
    }

    public Map<String, ExecutionStepMetadata> getJobObjectToStep() {
        return jobObjectToStep;
    }
}
