/*
 * Builds a non-transient event reporting that a job failed to start. It allows info, warning or
 * error severity. Both the job and the reason may be null, and each null is replaced by a
 * localized fallback.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 *
 * Job start was failed.
 *
 */
@EventObject(
    uuid = "2C9050823A376EA5013A376EA5E10000",
    id = "job.start.failed",
    isTransient = false,
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR }
)
public class JobStartFailedEvent extends AbstractJobEvent {

    public JobStartFailedEvent(@N Job job, String reason) {
        // With no job, no job info is attached at all, so the event is not bound to any job.
        setJobInfo(job == null ? null : EventJobInfo.create(job.getId()));
        setL7Title("event.job.start.failed.title");
        // A missing job name becomes the localized "not available" key, and a missing reason
        // becomes a key that points to the logs.
        setL7Description(
                "event.job.start.failed.text",
                job == null ? i18nKey("common.na") : job.getName(),
                reason == null ? i18nKey("common.reason.logs") : reason);
    }
}
