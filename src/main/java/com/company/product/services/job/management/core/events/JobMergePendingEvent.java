/*
 * Builds a non-transient event reporting that a merge of a source job into a target job is
 * pending. The description names both jobs and the job type, and the event is attached to one of
 * the two jobs.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

/**
 *
 * Merge operation pending.
 *
 */
@EventObject(
    uuid = "E6F07EBD72E74A9AB0F4C4BC1A032594",
    id = "job.merge.pending",
    isTransient = false
)
public class JobMergePendingEvent extends AbstractJobEvent {

    public JobMergePendingEvent(final Job sourceJob, final Job targetJob, boolean isApplyToTargetJob,
            JobTypeDescriptor descriptor) {
        setL7Title("event.job.merge.pending.title");
        // The arguments fill the message in order: source name, type name, target name. Unlike the
        // failure event, no duration is passed.
        setL7Description("event.job.merge.pending.text",
                sourceJob.getName(),
                descriptor.getJobTypeName(false),
                targetJob.getName());
        // When the flag is true the event belongs to the target job, otherwise to the source job.
        setJobInfo(EventJobInfo.create(isApplyToTargetJob ? targetJob.getId() : sourceJob.getId()));
    }
}
