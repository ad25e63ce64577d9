/*
 * Builds a persistent, warning-only job event about a single source object. It links the job and
 * the object's VID and names the object in both the title and the description.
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
 * Job warning event related to a single source object.
 */
@EventObject(uuid = "6921371312174CD1B8034A33004CAB2A", id = "error433", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.WARNING })
public class EventError433 extends AbstractJobEvent {

    public EventError433(final Job job, final Identifiable sourceObject, final JobTypeDescriptor descriptor) {
        // job, sourceObject and descriptor are dereferenced unconditionally and must be non-null.
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceObject));
        setL7Title("notification.error433.title",
                descriptor.getName(true),
                sourceObject.getName(),
                descriptor.getSourceObject(false));
        // Unlike the title, the description leaves out the job type name and repeats only the
        // object name and its source-object kind from the descriptor.
        setL7Description("notification.error433.text", sourceObject.getName(), descriptor.getSourceObject(false));
    }

}
