/*
 * Builds the event raised when a job is enabled. It is tied to the job's id, and its texts come
 * from i18n keys that name the job type, the job and the reason. It is the counterpart of
 * JobDisabledEvent and reuses that event's reason keys.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

/**
 * A job was enabled (by a user, automatically or with its tenant).
 */
@EventObject(
    uuid = "ED430E4E472D4FA18A4C3735BA452DE1",
    id = "job.enabled",
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO }
)
public class JobEnabledEvent extends AbstractJobEvent {

    public JobEnabledEvent(Job job, JobTypeDescriptor descriptor, Job.DISABLE_REASON reason) {
        setJobInfo(EventJobInfo.create(job.getId()));
        // The title uses the descriptor's name for true and the description uses it for false, as
        // in the disabled event.
        setL7Title("event.job.enabled.title", descriptor.getName(true), job.getName());
        // A null reason is shown as DISABLE_REASON.NONE, so the reason key is always complete.
        setL7Description("event.job.enabled.text", descriptor.getName(false), job.getName(),
            i18nKey("event.job.state.reason." + (reason == null ? Job.DISABLE_REASON.NONE : reason)));
    }
}
