/*
 * Builds the job-bound "error18" event for one source item. It records the job id and the item's
 * vid, and puts a reason and a learn-more value into the text.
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
 * Event "error18" raised by the job run engine.
 */
@EventObject(uuid = "0B600E242C06A6E0265E64C3B9E52A08", id = "error18", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError18 extends AbstractJobEvent {

    // reason and learnMore are strings passed through unchanged; job, sourceItem and descriptor
    // are dereferenced and must be non-null.
    public EventError18(final Job job, final Identifiable sourceItem, final String reason, final String learnMore, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceItem));
        setL7Title("notification.error18.title", descriptor.getName(true), sourceItem.getName());
        // Text argument order: source name, reason, learnMore, then the descriptor's source
        // object.
        setL7Description("notification.error18.text", sourceItem.getName(), reason, learnMore, descriptor.getSourceObject(false));
    }
}
