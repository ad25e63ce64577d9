/*
 * Builds a persistent job event about one source object, allowing info, warning or error severity.
 * It links the event to the job by id and to the source through its inventory vid. The title shows
 * the source name, and the text adds the job's own name and the job type name from the descriptor.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject.events;

import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * The backup data of a vApp member was removed because another member of the vApp failed.
 */
@EventObject(uuid = "85777E05E77F6F3E42D37DB653A31540", id = "joex133", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventJoex133 extends AbstractJobEvent {

    public EventJoex133(Job job, Identifiable source, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(source));
        setL7Title("event.joex133.title", source.getName());
        // getName(false) on the descriptor supplies the job type name shown after the job name.
        setL7Description("event.joex133.text", source.getName(), job.getName(), descriptor.getName(false));
    }
}
