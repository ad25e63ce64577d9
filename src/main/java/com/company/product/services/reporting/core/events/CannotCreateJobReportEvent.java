/*
 * Describes a persistent event raised when a report for a job could not be created, declared for
 * error, warning and info severities. The constructor links the event to the job by its id and
 * fills the description with the job name and a reason.
 */
package com.company.product.services.reporting.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
        uuid = "8A9E9ED23B3925BC013B3925BCAA0000",
        id = "reporting.job.failed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.INFO}
)
public class CannotCreateJobReportEvent extends AbstractJobEvent {

    // The job must be non-null, since both its id and its name are read.
    public CannotCreateJobReportEvent(final Job job, final String reason) {

        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.reporting.job.failed.title");
        // A null reason falls back to the common.reason.logs key, as in the group event.
        setL7Description("event.reporting.job.failed.text", job.getName(),
                getReason(reason != null ? reason : i18nKey("common.reason.logs")));
    }

}
