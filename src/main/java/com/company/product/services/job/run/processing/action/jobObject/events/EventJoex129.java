/*
 * Builds a job event, reported only as a warning or an error, about a target replica and its
 * source object. The constructor reads the target object from the descriptor once and attaches the
 * job id. It relates only the source object's inventory id, then fills the title and description
 * from the "notification.joex129" keys.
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

@EventObject(uuid = "E6868921D7B44C96AA1C9D57053E4240",
        id = "joex129",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventJoex129 extends AbstractJobEvent {
    public EventJoex129(final Job job, final Identifiable sourceObject, final JobTypeDescriptor descriptor) {
        final Object targetReplicaName = descriptor.getTargetObject(true);

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceObject));

        setL7Title("notification.joex129.title", targetReplicaName);
        // The same replica value fills both the first and the third argument, with the source
        // object's name between them.
        setL7Description("notification.joex129.text", targetReplicaName, sourceObject.getName(), targetReplicaName);
    }
}
