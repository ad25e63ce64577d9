/*
 * Builds a non-transient event reporting that a job failed to stop. It allows info, warning or
 * error severity. Null job and null reason are both accepted, and each is replaced by a localized
 * fallback in the description.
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
 * Job stop was failed.
 *
 */
@EventObject(
    uuid = "2C9050823A376EA5013A376EA5E10021",
    id = "job.stop.failed",
    isTransient = false,
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR }
)
public class JobStopFailedEvent extends AbstractJobEvent {

    public JobStopFailedEvent(@N Job job, String reason) {
        // A null job leaves the event's job info null instead of linking it to an id.
        setJobInfo(job == null ? null : EventJobInfo.create(job.getId()));
        setL7Title("event.job.stop.failed.title");
        // If the job is absent, its name falls back to the "not available" key. If the reason is
        // absent, it falls back to a key directing the reader to the logs.
        setL7Description(
                "event.job.stop.failed.text",
                job == null ? i18nKey("common.na") : job.getName(),
                reason == null ? i18nKey("common.reason.logs") : reason);
    }
}
