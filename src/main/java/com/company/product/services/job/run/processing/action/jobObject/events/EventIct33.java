/*
 * Builds the job-bound "ict33" event for a source item whose target container changed. It records
 * the job id and the item's vid, and names the container type in the text.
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
 * Event "ict33" raised by the job run engine.
 */
@EventObject(uuid = "86379506FB7675EC3A44D3E01151A11B", id = "ict33", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventIct33 extends AbstractJobEvent {

    /** the target container that changed is a resource pool */
    public static final String POOL = "pool";

    // containerType is passed through unchecked, so any string, POOL or otherwise, reaches the
    // text; job, sourceItem and descriptor must be non-null.
    public EventIct33(final Job job, final Identifiable sourceItem, final JobTypeDescriptor descriptor, final String containerType) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceItem));
        setL7Title("notification.ict33.title", descriptor.getName(true), sourceItem.getName());
        setL7Description("notification.ict33.text", sourceItem.getName(), containerType, descriptor.getSourceObject(false));
    }
}
