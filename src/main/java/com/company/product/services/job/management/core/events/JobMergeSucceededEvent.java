/*
 * Builds a non-transient event reporting that a merge of a source job into a target job succeeded.
 * It carries a localized title and a description naming the source job, the job type and the
 * target job, and it is filed under one of the two jobs.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

/**
 *
 * Merge operation finished successfully.
 *
 */
@EventObject(
    uuid = "E9AE1F18250D11ED861D0242AC120002",
    id = "job.merge.succeed",
    isTransient = false
)
public class JobMergeSucceededEvent extends AbstractJobEvent {

    public JobMergeSucceededEvent(final Job sourceJob, final Job targetJob, boolean isApplyToTargetJob, JobTypeDescriptor descriptor) {
        setL7Title("event.job.merge.succeeded.title");
        // The arguments are positional: source name, type name, target name.
        setL7Description("event.job.merge.succeeded.text",
                sourceJob.getName(),
                descriptor.getJobTypeName(false),
                targetJob.getName());
        // A true flag links the event to the target job's id, and false links it to the source
        // job's id.
        setJobInfo(EventJobInfo.create(isApplyToTargetJob ? targetJob.getId() : sourceJob.getId()));
    }
}
