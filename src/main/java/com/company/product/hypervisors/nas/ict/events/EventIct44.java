/*
 * Warning or error event, not transient, raised for a job when a folder it backs up is missing
 * from the source item. The constructor fills localized title and text, then links the event to
 * the job's id and to the item's vid.
 */
package com.company.product.hypervisors.nas.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * A folder the job backs up no longer exists on its file share.
 */
@EventObject(uuid = "7E997415D7F6CEC92BDACD3D9B6FA4FD", id = "ict44", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR })
public class EventIct44 extends AbstractJobEvent {

    public EventIct44(Job job, Identifiable sourceItem, String folder, JobTypeDescriptor hvTypeClientDescriptor) {
        // The descriptor's label for the source object goes into the title next to the item name.
        Object sourceItemType = hvTypeClientDescriptor.getSourceObject(false);
        setL7Title("notification.ict44.title", sourceItem.getName(), sourceItemType);
        // Description arguments in order: the missing folder, the source item's name, the job's
        // name.
        setL7Description("notification.ict44.text", folder, sourceItem.getName(), job.getName());
        setJobInfo(EventJobInfo.create(job.getId()));
        // Relates the event to the source item through its inventory vid.
        setRelatedVids(InventoryTypeService.toVid(sourceItem));
    }
}
