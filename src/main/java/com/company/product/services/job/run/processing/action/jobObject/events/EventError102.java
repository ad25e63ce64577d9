/*
 * Builds the error102 job event for one job object of a job, filling everything in the
 * constructor. It records the job id and relates the event to the source object's inventory id. It
 * fills localized title and text keys with the job type name, that id and the job type's source
 * object wording.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;

/**
 * Event "error102" raised by the job run engine.
 */
@EventObject(uuid = "086F5FB8314FE2F4FFE223170FA81B61", id = "error102", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError102 extends AbstractJobEvent {

    public EventError102(final Job job, final SourceObject sourceObject, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(sourceObject.getSourceVid());
        // The vid itself fills the title and text slots where the becr events pass a display name,
        // so sourceObject needs only a vid here.
        setL7Title("notification.error102.title", descriptor.getName(true), sourceObject.getSourceVid());
        setL7Description("notification.error102.text", sourceObject.getSourceVid(), descriptor.getSourceObject(false));
    }
}
