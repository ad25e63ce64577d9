/*
 * Carries the ids of removed job executions as a transient, silent, info-only event, so listeners
 * can drop what refers to them. It implements BasicEvent directly, so it has no job info or
 * localized text, and its English text is its toString.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.BasicEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Transient event: job executions were removed (e.g. with their job). Listeners remove what
 * refers to them.
 */
@EventObject(uuid = "8A9E9ED6375027100001A0B2C3D40707", id = "je.removed", isTransient = true, isSilent = true,
        supportedSeverities = PlatformEventConstants.SEVERITY.INFO)
public class JobExecutionsRemovedEvent implements BasicEvent {

    private final List<Long> jobExecutionIdList;

    public JobExecutionsRemovedEvent(List<Long> jobExecutionIdList) {
        // Copies the given list: null becomes an empty list, and later changes to the caller's
        // list do not reach the event.
        this.jobExecutionIdList = jobExecutionIdList == null ? new ArrayList<>() : new ArrayList<>(jobExecutionIdList);
    }

    public List<Long> getJobExecutionIdList() {
        return jobExecutionIdList;
    }

    @Override
    public String toString() {
        return "JobExecutionsRemovedEvent{jobExecutionIdList=" + jobExecutionIdList + '}';
    }

    @Override
    public String toEnglishString() {
        return toString();
    }
}
