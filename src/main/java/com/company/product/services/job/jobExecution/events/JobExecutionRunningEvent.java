/*
 * Builds the persistent, info-only event for a job run that has started. The job info carries the
 * job id, the new execution id and the initiating user. The same values are kept as fields with
 * getters, together with whether a schedule started the run. The localized description names the
 * job and its type.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

/**
 * The job run started: its execution was created and the runner starts the workflow.
 */
@EventObject(id = "je.running",
        uuid = "8A9E9ED6375027100001A0B2C3D40703",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO}
)
public class JobExecutionRunningEvent extends AbstractJobEvent {

    private Long jobExecutionId;
    private Long initiatedByUserId;
    private boolean scheduled;

    public JobExecutionRunningEvent(Job job, Long jobExecutionId, Long initiatedByUserId, boolean scheduled, JobTypeDescriptor jobTypeDescriptor) {
        super();
        // The user id is set on the job info in the same expression, so the job info and
        // getInitiatedByUserId report the same user.
        setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId).setInitiatedByUserId(initiatedByUserId));
        this.jobExecutionId = jobExecutionId;
        this.initiatedByUserId = initiatedByUserId;
        // The scheduled flag lives only in this field; it is neither in the job info nor in the
        // description text.
        this.scheduled = scheduled;

        setL7Title("event.je.running.title");
        setL7Description("event.je.running.text", job.getName(), jobTypeDescriptor.getJobTypeName(false));
    }

    public Long getJobExecutionId() {
        return jobExecutionId;
    }

    public Long getInitiatedByUserId() {
        return initiatedByUserId;
    }

    public boolean isScheduled() {
        return scheduled;
    }
}
