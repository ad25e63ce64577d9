/*
 * Builds the job-bound "error145" event. It records the job by id, links the source object by its
 * inventory id (vid), and fills the title and text from the source name and the job type
 * descriptor. All the setup happens in the constructor, and each setter is called once.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableVid;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event "error145" raised by the job run engine.
 */
@EventObject(uuid = "779CE4D7C32124CBCE774C696B788378", id = "error145", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError145 extends AbstractJobEvent {

    // job, srcInfo and descriptor are each dereferenced, so a null in any of them throws
    // NullPointerException.
    public EventError145(final Job job, final Identifiable srcInfo, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        // An IdentifiableVid already holds its vid and is used as is; for any other Identifiable
        // the vid is derived by InventoryTypeService.toVid.
        setRelatedVids(srcInfo instanceof IdentifiableVid item ? item.getVid() : InventoryTypeService.toVid(srcInfo));
        setL7Title("notification.error145.title", descriptor.getName(true), srcInfo.getName());
        setL7Description("notification.error145.text", srcInfo.getName(), descriptor.getSourceObject(false));
    }
}
