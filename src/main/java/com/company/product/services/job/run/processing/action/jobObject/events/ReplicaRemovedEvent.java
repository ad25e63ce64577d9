/*
 * Builds the persistent "replica.removed" job event, with warning or info severity, which links a
 * job to a source item and the replica removed for it and carries a localized title and text.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event "replica.removed" raised by the job run engine.
 */
@EventObject(uuid = "31DA756A96856EF8AC26DED2BC8F4E45", id = "replica.removed", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO})
public class ReplicaRemovedEvent extends AbstractJobEvent {

    // job, sourceItem and replicaItem are dereferenced without checks and must not be null; reason
    // is only passed on as a text argument.
    public ReplicaRemovedEvent(final Job job, final Identifiable sourceItem, final Identifiable replicaItem, final String reason) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceItem), InventoryTypeService.toVid(replicaItem));
        setL7Title("notification.replica.removed.title", sourceItem.getName());
        // Text arguments go in this order: source name, replica name, reason.
        setL7Description("notification.replica.removed.text", sourceItem.getName(), replicaItem.getName(), reason);
    }
}
