/*
 * Builds the job-bound "mal00" event for a named backup, recording only the job id, with no
 * related inventory vids.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event "mal00" raised by the job run engine.
 */
@EventObject(uuid = "80509CF9D0D141D0DBA8529E1ADFE53C", id = "mal00", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventMal00 extends AbstractJobEvent {

    // backupName is the single argument to both the title and the text; job must be non-null
    // because its id is read.
    public EventMal00(final Job job, final String backupName) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.mal00.title", backupName);
        setL7Description("notification.mal00.text", backupName);
    }
}
