/*
 * Builds the saved "error253" job event, which can be raised as an error or a warning, for a
 * storage snapshot of a job. The constructor does all the work: it attaches the job's id first,
 * then fills the title and text keys with the snapshot name.
 */
package com.company.product.services.job.run.processing.action.job.storagesnapshot.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event "error253" raised by the job run engine.
 */
@EventObject(uuid = "CE46CF724420608347F1021A3AF7DCFE", id = "error253", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError253 extends AbstractJobEvent {

    // The job must not be null, because its id is read at once. The snapshot name is passed on as
    // given to both the title and the text.
    public EventError253(final Job job, final String storageSnapshotName) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.error253.title", storageSnapshotName);
        setL7Description("notification.error253.text", storageSnapshotName);
    }
}
