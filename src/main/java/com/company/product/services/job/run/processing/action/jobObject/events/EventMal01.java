/*
 * Builds the job-bound "mal01" event for a named backup; it has the same shape as mal00 but uses
 * its own keys, and records only the job id.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event "mal01" raised by the job run engine.
 */
@EventObject(uuid = "F9B6F5AF0D34A8266F1DF03AD12830B2", id = "mal01", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventMal01 extends AbstractJobEvent {

    // backupName fills both the title and the text; a null job throws NullPointerException at
    // getId.
    public EventMal01(final Job job, final String backupName) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.mal01.title", backupName);
        setL7Description("notification.mal01.text", backupName);
    }
}
