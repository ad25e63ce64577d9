/*
 * Holds nothing but the step id, set once in the constructor. The annotation gives the event a
 * fixed uuid, the id "jes.created", the silent flag and INFO as its only severity.
 */
package com.company.product.services.job.executionStep.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.BasicEvent;

/**
 * Transient event: an execution step was created. Listeners load the step by its id.
 */
@EventObject(uuid = "8A9E9ED6375027100001A0B2C3D40701", id = "jes.created", isTransient = true, isSilent = true,
        supportedSeverities = PlatformEventConstants.SEVERITY.INFO)
public class JobExecutionStepCreatedEvent implements BasicEvent {

    private final Long jobExecutionStepId;

    public JobExecutionStepCreatedEvent(Long jobExecutionStepId) {
        this.jobExecutionStepId = jobExecutionStepId;
    }

    public Long getJobExecutionStepId() {
        return jobExecutionStepId;
    }

    @Override
    public String toString() {
        return "JobExecutionStepCreatedEvent{jobExecutionStepId=" + jobExecutionStepId + '}';
    }

    /**
     * Both string forms are the same text; for example, id 42 gives
     * JobExecutionStepCreatedEvent{jobExecutionStepId=42}.
     */
    @Override
    public String toEnglishString() {
        return toString();
    }
}
