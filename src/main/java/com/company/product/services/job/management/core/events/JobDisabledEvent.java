/*
 * Builds the event raised when a job is disabled. The event is tied to the job's id, and its title
 * and description come from i18n keys filled with the job type's name and the job's name. The
 * description also names the reason for disabling the job.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

/**
 * A job was disabled (by a user, automatically, or with its tenant); the reason is shown.
 */
@EventObject(
    uuid = "25AAFB781D364E36805931860C3403B8",
    id = "job.disabled",
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING }
)
public class JobDisabledEvent extends AbstractJobEvent {

    public JobDisabledEvent(Job job, JobTypeDescriptor descriptor, Job.DISABLE_REASON reason) {
        setJobInfo(EventJobInfo.create(job.getId()));
        // The title takes the descriptor's name for the argument true, and the description takes
        // it for false.
        setL7Title("event.job.disabled.title", descriptor.getName(true), job.getName());
        // A null reason falls back to DISABLE_REASON.NONE, so the key always ends in an enum's
        // string form (for null, the NONE constant's string form) and never in "null".
        setL7Description("event.job.disabled.text", descriptor.getName(false), job.getName(),
            i18nKey("event.job.state.reason." + (reason == null ? Job.DISABLE_REASON.NONE : reason)));
    }
}
