/*
 * Builds the saved "error294" job event, which can be raised as an error or a warning. It carries
 * the job's id and a reason, and the same reason goes to both the title key and the text key.
 */
package com.company.product.services.job.run.processing.action.job.storagesnapshot.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event "error294" raised by the job run engine.
 */
@EventObject(uuid = "5453E852527CCDAE2F4173E3D4E0F232", id = "error294", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError294 extends AbstractJobEvent {

    // The job must not be null, because its id is read first. The reason string reaches the title
    // and the text unchanged.
    public EventError294(final Job job, final String reason) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.error294.title", reason);
        setL7Description("notification.error294.text", reason);
    }
}
