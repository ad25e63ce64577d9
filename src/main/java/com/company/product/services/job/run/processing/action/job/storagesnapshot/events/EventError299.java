/*
 * Builds the saved "error299" job event, which can be raised as an error or a warning, for a
 * snapshot id of a job. The title shows only the snapshot id, while the text gets the id followed
 * by the reason.
 */
package com.company.product.services.job.run.processing.action.job.storagesnapshot.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event "error299" raised by the job run engine.
 */
@EventObject(uuid = "9309C5EF53EC17DBB1D2313011AC7239", id = "error299", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError299 extends AbstractJobEvent {

    // The job must not be null, because its id is read first. Both strings are passed on as given,
    // in the order snapshot id, then reason.
    public EventError299(final Job job, final String snapshotId, final String reason) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.error299.title", snapshotId);
        setL7Description("notification.error299.text", snapshotId, reason);
    }
}
