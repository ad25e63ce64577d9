/*
 * Wraps one execution step id in an event declared transient and silent with info severity only.
 * The id is fixed at construction and both text forms render it the same way.
 */
package com.company.product.services.job.executionStep.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.BasicEvent;

/**
 * Transient event: an execution step was updated. Listeners load the step by its id.
 */
@EventObject(uuid = "8A9E9ED6375027100001A0B2C3D40702", id = "jes.updated", isTransient = true, isSilent = true,
        supportedSeverities = PlatformEventConstants.SEVERITY.INFO)
public class JobExecutionStepUpdatedEvent implements BasicEvent {

    private final Long jobExecutionStepId;

    public JobExecutionStepUpdatedEvent(Long jobExecutionStepId) {
        this.jobExecutionStepId = jobExecutionStepId;
    }

    public Long getJobExecutionStepId() {
        return jobExecutionStepId;
    }

    @Override
    public String toString() {
        return "JobExecutionStepUpdatedEvent{jobExecutionStepId=" + jobExecutionStepId + '}';
    }

    @Override
    public String toEnglishString() {
        // The English form reuses toString, so an event for step 42 reads
        // JobExecutionStepUpdatedEvent{jobExecutionStepId=42} in both forms.
        return toString();
    }
}
