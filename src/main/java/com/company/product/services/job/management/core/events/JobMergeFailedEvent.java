/*
 * Builds a non-transient event reporting that a merge from a source job into a target job failed.
 * Its description is filled from the source job name, the job type name, the target job name and
 * the elapsed seconds, formatted for display.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.RenderingUtils;

/**
 *
 * Merge operation failed.
 *
 */
@EventObject(
    uuid = "C8245C8C4A544BE9A8C5800D16A77A5B",
    id = "job.merge.failed",
    isTransient = false
)
public class JobMergeFailedEvent extends AbstractJobEvent {

    public JobMergeFailedEvent(final Job sourceJob, final Job targetJob, boolean isApplyToTargetJob, Integer timeSpent,
            JobTypeDescriptor descriptor) {
        setL7Title("event.job.merge.failed.title");
        // The message arguments are positional and follow this order: source name, type name,
        // target name, then the formatted duration. Reordering them would misplace values in the
        // rendered text.
        setL7Description("event.job.merge.failed.text",
                sourceJob.getName(),
                descriptor.getJobTypeName(false),
                targetJob.getName(),
                RenderingUtils.prettySeconds(timeSpent));
        // The flag chooses which job the event is filed under: true ties it to the target job's
        // id, false to the source job's id.
        setJobInfo(EventJobInfo.create(isApplyToTargetJob ? targetJob.getId() : sourceJob.getId()));
    }
}
