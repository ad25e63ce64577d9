/*
 * Builds the job-bound "error350" event for a named backup and a scan timeout; it records the job
 * id but links no inventory objects.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event "error350" raised by the job run engine.
 */
@EventObject(uuid = "5070DF6814595DCA95D87223FA1FCFC4", id = "error350", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError350 extends AbstractJobEvent {

    // scanTimeout is a boxed Integer passed through as is, so a null reaches the text arguments
    // unchanged; job must be non-null.
    public EventError350(final Job job, final String backupName, final Integer scanTimeout) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.error350.title", backupName);
        // backupName appears in both the title and the text.
        setL7Description("notification.error350.text", backupName, scanTimeout);
    }
}
