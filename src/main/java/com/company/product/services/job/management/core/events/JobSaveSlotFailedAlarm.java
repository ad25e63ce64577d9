/*
 * A unique alarm for a job whose slot could not be saved. It is tied to the job's id, and both of
 * its texts name the job. Its annotation allows only the warning and error severities.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * The licence slot that a job's run needs could not be saved, so the job is out of compliance.
 */
@EventObject(
    unique = true,
    uuid = "EEFB59139221499BBC55FF3D97820BD4",
    id = "job.save.slot.failed",
    isTransient = false,
    supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR }
)
public class JobSaveSlotFailedAlarm extends AbstractJobEvent {

    public JobSaveSlotFailedAlarm(Job job) {
        // Because the alarm is unique and linked to this job id, it identifies which job is
        // affected.
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.job.save.slot.failed.title", job.getName());
        // The title and the description receive the same single argument, the job's name.
        setL7Description("event.job.save.slot.failed.text", job.getName());
    }
}
