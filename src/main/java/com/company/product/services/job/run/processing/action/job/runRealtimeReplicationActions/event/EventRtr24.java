/*
 * Declares the event type error.rtr24, a persisted job event at error or warning severity. It is
 * filed under one job by that job's id, and its title and text keys take no arguments.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event "error.rtr24" raised by the job run engine.
 */
@EventObject(uuid = "330F4D1A7D2E7B7B1AA18E7C530B744F", id = "error.rtr24", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventRtr24 extends AbstractJobEvent {

    // job.getId() is read first, so a null job throws NullPointerException before any text is set.
    public EventRtr24(final Job job) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("vmware.event.real.time.replication.rtr24.title");
        setL7Description("vmware.event.real.time.replication.rtr24.text");
    }
}
