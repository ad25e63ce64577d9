/*
 * Builds a persistent job event about one source object, allowing info, warning or error severity.
 * It links the event to the job by id and to the source through the source's inventory vid. The
 * localized title shows the source name, and the text shows the source name, a job name and the
 * job type name from the descriptor.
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
 * The backup data of a vApp member was removed because the run was stopped before the whole vApp was backed up.
 */
@EventObject(uuid = "70095DB7EBAA971F2A876504B904ECD5", id = "joex132", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventJoex132 extends AbstractJobEvent {

    public EventJoex132(Job job, Identifiable source, String jobName, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(source));
        setL7Title("event.joex132.title", source.getName());
        // Unlike EventJoex133, the job name in the text is the one the caller passes in, not
        // job.getName().
        setL7Description("event.joex132.text", source.getName(), jobName, descriptor.getName(false));
    }
}
