/*
 * Builds the job-bound "error372" event naming a scan server; the job is recorded by id and no
 * inventory objects are linked.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event "error372" raised by the job run engine.
 */
@EventObject(uuid = "3B798757D86690024A904CC8B1DC9022", id = "error372", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError372 extends AbstractJobEvent {

    // scanServerName is the only argument for both the title and the text; job must be non-null
    // because its id is read.
    public EventError372(final Job job, final String scanServerName) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.error372.title", scanServerName);
        setL7Description("notification.error372.text", scanServerName);
    }
}
