/*
 * Builds a job event about a source together with a second job name that the caller passes as a
 * plain string. The constructor attaches the job id and relates the source's inventory id. It then
 * fills the title and description from the "notification.joex144" keys, and both end with the
 * descriptor's source object.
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
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "8A9E9EEE3EBC07A0213EBC07A05C124", id = "joex144", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class EventJoex144 extends AbstractJobEvent {
    public EventJoex144(final Job job, final String blockingJobName, final Identifiable source, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(source));
        setL7Title("notification.joex144.title", descriptor.getName(true), source.getName(), descriptor.getSourceObject(false));
        // blockingJobName goes through RenderingUtils.prettyEmpty rather than being passed raw,
        // and this class never dereferences it; job, source and descriptor, by contrast, are all
        // dereferenced.
        setL7Description("notification.joex144.text", source.getName(), RenderingUtils.prettyEmpty(blockingJobName), descriptor.getSourceObject(false));
    }
}
