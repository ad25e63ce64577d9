/*
 * Builds the persistent, info-only event recorded when a message is posted to a running job. The
 * constructor links it to the job id and keeps the message text for listeners through getMessage.
 * It places the same text between the job name and job type name in the localized description.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

/**
 * A message (e.g. DISCARD of a flash boot) was posted to the running job.
 */
@EventObject(id = "je.posting.message",
        uuid = "8A9E9ED6375027100001A0B2C3D40706",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO}
)
public class JobExecutionPostingMessageEvent extends AbstractJobEvent {

    private String message;

    public JobExecutionPostingMessageEvent(Job job, String message, JobTypeDescriptor jobTypeDescriptor) {
        super();
        setJobInfo(EventJobInfo.create(job.getId()));
        // The message is kept exactly as given, so getMessage returns whatever the caller passed,
        // null included, and the description receives that same value.
        this.message = message;
        setL7Title("event.je.posting.message.title");
        setL7Description("event.je.posting.message.text", job.getName(), message, jobTypeDescriptor.getJobTypeName(false));
    }

    public String getMessage() {
        return message;
    }
}
