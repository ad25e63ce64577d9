/*
 * Builds a persistent job event about a job object, allowing info, warning or error severity. It
 * links the event to the job by id and to the object's source vid. The caller-supplied name fills
 * both the title and the text, and the text also shows the job name.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject.events;

import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * The recovery target of a tape recovery already exists, so the object is skipped.
 */
@EventObject(uuid = "33106D451A146C0692E737058F11A207", id = "joex142", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventJoex142 extends AbstractJobEvent {

    public EventJoex142(Job job, SourceObject sourceObject, String name) {
        setJobInfo(EventJobInfo.create(job.getId()));
        // The source vid is taken straight from the job object, so the source itself is never
        // loaded and the displayed name comes only from the caller.
        setRelatedVids(sourceObject.getSourceVid());
        setL7Title("event.joex142.title", name);
        setL7Description("event.joex142.text", name, job.getName());
    }
}
