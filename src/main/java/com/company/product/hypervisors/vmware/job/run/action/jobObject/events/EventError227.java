/*
 * Builds a persistent job event, with info, warning or error severity, tied to the job's id and
 * the source item's vid. Its title and text come from the `error227` localization keys, filled
 * with the job type descriptor's names, the item's name and the job's name.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.events;

import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * A VM cannot be processed because a datastore it uses lacks the free space the job needs.
 */
@EventObject(uuid = "EC84F4DFE1CFC76ABED014E944E8A9DE", id = "error227", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError227 extends AbstractJobEvent {

    // Needs a non-null job, source item and descriptor; each is dereferenced directly.
    public EventError227(Job job, Identifiable sourceItem, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceItem));
        // The title gets the descriptor name (`getName(true)`) and the item name. The text gets
        // the descriptor's source object, the item name and the job name, in that order.
        setL7Title("notification.error227.title", descriptor.getName(true), sourceItem.getName());
        setL7Description("notification.error227.text", descriptor.getSourceObject(false), sourceItem.getName(), job.getName());
    }
}
