/*
 * Builds the event raised when a job is removed. It records the job's id and fills i18n title and
 * description keys with the job type's name and the job's name. Unlike the enable and disable
 * events, it carries no reason.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

/**
 * A job was removed.
 */
@EventObject(
    uuid = "F99504A33900413A8CB8F871C63F6167",
    id = "job.removed",
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING }
)
public class JobRemovedEvent extends AbstractJobEvent {

    public JobRemovedEvent(Job job, JobTypeDescriptor descriptor) {
        // The job's name and id are read when the event is built, so the event keeps them after
        // the job is gone.
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.job.removed.title", descriptor.getName(true), job.getName());
        setL7Description("event.job.removed.text", descriptor.getName(false), job.getName());
    }
}
