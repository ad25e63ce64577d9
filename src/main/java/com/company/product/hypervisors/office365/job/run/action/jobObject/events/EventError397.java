/*
 * Builds the event for a group mailbox whose group has no members, naming the mailbox and the job.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * A group mailbox of the job belongs to a group without members, so it cannot be read.
 */
@EventObject(uuid = "54A2D99493498EE59FAFFABD2BA577CA", id = "error397", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR })
public class EventError397 extends AbstractJobEvent {

    // sourceItem is the affected group mailbox; its name appears in both title and description,
    // while the job name appears only in the description.
    public EventError397(Job job, Identifiable sourceItem) {
        setL7Title("notification.error397.title", sourceItem.getName());
        setL7Description("notification.error397.text", sourceItem.getName(), job.getName());
        setJobInfo(EventJobInfo.create(job.getId()));
        // Only the mailbox is related, so other objects of the job are not marked by this event.
        setRelatedVids(InventoryTypeService.toVid(sourceItem));
    }
}
