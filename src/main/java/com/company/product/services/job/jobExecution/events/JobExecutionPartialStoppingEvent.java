/*
 * Builds the persistent partial-stopping event for a job. It is tied to the job ID alone, since no
 * execution ID is passed, and it fills the reason and a type label into the description.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

@EventObject(id = "je.partial.stopping",
        uuid = "8A8380816224D416016224D4169D0000",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO}
)
public class JobExecutionPartialStoppingEvent extends AbstractJobEvent {

    // The reason may be any object; a null reason falls back to the common logs key before it
    // passes through getReason.
    public JobExecutionPartialStoppingEvent(Job job, Object reason, JobTypeDescriptor jobTypeDescriptor) {
        super();

        Long jobId = job.getId();
        setJobInfo(EventJobInfo.create(jobId));

        setL7Title("event.je.stopping.partial.title");
        setL7Description("event.je.stopping.partial.text"
                , job.getName()
                , getReason(reason != null ? reason : i18nKey("common.reason.logs"))
                , job.getType() == Job.TYPE.REAL_TIME_REPLICATION ? "job" : jobTypeDescriptor.getJobTypeName(false)
        );
    }

}
