/*
 * Builds the job-bound "error147" event. It links the job by id and the source object by vid, and
 * adds the verification type to the text between the source name and the descriptor's source
 * object.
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
import com.company.product.services.job.management.core.model.JobOptions;

/**
 * Event "error147" raised by the job run engine.
 */
@EventObject(uuid = "97DF6ECC4D7D747FAFC27F9082F13FE5", id = "error147", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError147 extends AbstractJobEvent {

    // verificationType is passed as the enum constant itself, not as a string; job, srcInfo and
    // descriptor must be non-null because each is dereferenced.
    public EventError147(final Job job, final Identifiable srcInfo, final JobTypeDescriptor descriptor, final JobOptions.VM_VERIFICATION_TYPE verificationType) {
        setJobInfo(EventJobInfo.create(job.getId()));
        // The vid choice matches EventError145: reuse the vid that an IdentifiableVid carries,
        // otherwise derive one with InventoryTypeService.toVid.
        setRelatedVids(srcInfo instanceof IdentifiableVid item ? item.getVid() : InventoryTypeService.toVid(srcInfo));
        setL7Title("notification.error147.title", descriptor.getName(true), srcInfo.getName());
        setL7Description("notification.error147.text", srcInfo.getName(), verificationType, descriptor.getSourceObject(false));
    }
}
