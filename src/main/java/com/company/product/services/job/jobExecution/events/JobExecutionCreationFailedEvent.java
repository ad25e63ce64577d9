/*
 * Builds the persistent event recorded when a job run's execution could not be created, so the job
 * did not run, and it may be raised as error, warning or info. The constructor links the event to
 * the job's id and fills a localized title and description from message keys.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

/**
 * The execution of a job run could not be created, so the job did not run.
 */
@EventObject(id = "je.creation.failed",
        uuid = "8A9E9ED6375027100001A0B2C3D40705",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO}
)
public class JobExecutionCreationFailedEvent extends AbstractJobEvent {

    public JobExecutionCreationFailedEvent(Job job, JobTypeDescriptor jobTypeDescriptor) {
        super();
        // Only the job id goes into the job info, because no execution exists to add here.
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.je.creation.failed.title");
        // The description's arguments come in this order: the job name, then the job type name.
        setL7Description("event.je.creation.failed.text", job.getName(), jobTypeDescriptor.getJobTypeName(false));
    }
}
