/*
 * Builds the job-bound "error3" event for a single source item with a free-form reason, recording
 * the job id and the item's vid.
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
 * Event "error3" raised by the job run engine.
 */
@EventObject(uuid = "6B082EE038E7222B128B091493519A66", id = "error3", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError3 extends AbstractJobEvent {

    // The parameter order differs from the text order: descriptor comes before reason in the
    // parameters, but the text receives the source name, then reason, then the descriptor's source
    // object.
    public EventError3(final Job job, final Identifiable sourceItem, final JobTypeDescriptor descriptor, final String reason) {
        setJobInfo(EventJobInfo.create(job.getId()));
        // Only the source item is linked by vid; the job is linked through the job info, not as a
        // related vid.
        setRelatedVids(InventoryTypeService.toVid(sourceItem));
        setL7Title("notification.error3.title", descriptor.getName(true), sourceItem.getName());
        setL7Description("notification.error3.text", sourceItem.getName(), reason, descriptor.getSourceObject(false));
    }
}
