/*
 * Builds the event for an object of a Microsoft 365 job that cannot be read because the
 * application's client secret expired, filling title, description, job link and related object
 * from the constructor's arguments.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * The client secret of the Microsoft 365 application expired, so an object of the job cannot be
 * read.
 */
@EventObject(uuid = "A3F8A4A9BFA3999AA45FEAC7BC545764", id = "error313", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR })
public class EventError313 extends AbstractJobEvent {

    public EventError313(Job job, Identifiable sourceItem, JobTypeDescriptor hvTypeClientDescriptor) {
        // The descriptor's label for the job's source object kind becomes the second title
        // argument, so the title names both the item and its kind.
        Object sourceItemType = hvTypeClientDescriptor.getSourceObject(false);
        setL7Title("notification.error313.title", sourceItem.getName(), sourceItemType);
        setL7Description("notification.error313.text", sourceItem.getName(), job.getName());
        setJobInfo(EventJobInfo.create(job.getId()));
        // Only the unreadable item is related here, not the job itself as in the job-level events.
        setRelatedVids(InventoryTypeService.toVid(sourceItem));
    }
}
