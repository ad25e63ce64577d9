/*
 * Builds the job event error142 for a source VM and a host, and links both. The description names
 * the host and a reason. The reason parameter is annotated @N and is passed to the inherited
 * getReason before it reaches the text.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A8380814F07F854014F098078A8001D", id = "error142", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError142 extends AbstractJobEvent {

    public EventError142(final Job job, final Identifiable sourceVm, final Identifiable host, final JobTypeDescriptor descriptor, @N final String reason) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(host));
        setL7Title("notification.error142.title", descriptor.getName(true), sourceVm.getName());
        // Only the host name goes into the description, not its toVid value, unlike the repository
        // links in error100 and error135.
        setL7Description("notification.error142.text", host.getName(), getReason(reason));
    }
}
