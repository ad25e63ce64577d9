package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Unique alarm of a backup or replication job whose objects need a data consistency check
 * (their savepoints predate the product update). Dismissed once the check is switched on.
 */
@EventObject(
    unique = true,
    uuid = "0E94188684154B768F1B9A91DC58AE53",
    id = "job.data.consistency.check.required",
    isTransient = false,
    supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR }
)
public class JobDataConsistencyCheckRequiredAlarm extends AbstractJobEvent {

    public JobDataConsistencyCheckRequiredAlarm(Job job) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.job.data.consistency.check.required.title", job.getName());
        setL7Description("event.job.data.consistency.check.required.text", job.getName());
    }
}
