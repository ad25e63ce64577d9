/*
 * Builds the job-bound "error330" event for a source item blocked by a lock item, naming the
 * blocking activity. The job is recorded by id, and both items by vid.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event "error330" raised by the job run engine.
 */
@EventObject(uuid = "6B753A3837A7B674F54EA0FB943C74DA", id = "error330", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError330 extends AbstractJobEvent {

    // job, sourceItem, lockItem and descriptor are dereferenced, so each must be non-null;
    // blockingActivity is passed on as given.
    public EventError330(final Job job, final Identifiable sourceItem, final Identifiable lockItem, final String blockingActivity, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        // Related vids go in the order source, then lock item, matching the order their names take
        // in the text.
        setRelatedVids(InventoryTypeService.toVid(sourceItem), InventoryTypeService.toVid(lockItem));
        setL7Title("notification.error330.title", descriptor.getName(true), sourceItem.getName());
        setL7Description("notification.error330.text", sourceItem.getName(), lockItem.getName(), blockingActivity, descriptor.getSourceObject(false));
    }
}
