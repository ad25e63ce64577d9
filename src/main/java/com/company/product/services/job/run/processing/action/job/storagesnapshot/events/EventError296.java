/*
 * Builds the saved "error296" job event, which can be raised as an error or a warning, for a named
 * storage of a job. The title names only the storage, while the text gets the storage name
 * followed by the reason.
 */
package com.company.product.services.job.run.processing.action.job.storagesnapshot.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event "error296" raised by the job run engine.
 */
@EventObject(uuid = "EB305463EC5000051A51FE72852EEED2", id = "error296", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError296 extends AbstractJobEvent {

    // The job must not be null, because its id is read first. The reason appears only in the
    // description, not in the title.
    public EventError296(final Job job, final String storageName, final String reason) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.error296.title", storageName);
        setL7Description("notification.error296.text", storageName, reason);
    }
}
