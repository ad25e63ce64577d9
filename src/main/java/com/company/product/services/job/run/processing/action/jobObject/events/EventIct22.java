/*
 * Builds the job-bound "ict22" event for a source item whose target moved from an old container to
 * a new one. The job is recorded by id, and the item and both containers by vid.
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
 * Event "ict22" raised by the job run engine.
 */
@EventObject(uuid = "70B671A9A3700DDD65CAE52CCF0B0316", id = "ict22", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventIct22 extends AbstractJobEvent {

    // No JobTypeDescriptor is taken, so the title carries only the source name; targetVmName is a
    // plain string and is not linked by vid.
    public EventIct22(final Job job, final Identifiable sourceItem, final String targetVmName, final Identifiable oldTargetContainer, final Identifiable newTargetContainer) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceItem), InventoryTypeService.toVid(oldTargetContainer), InventoryTypeService.toVid(newTargetContainer));
        setL7Title("notification.ict22.title", sourceItem.getName());
        // Text order: source name, target VM name, old container name, new container name.
        setL7Description("notification.ict22.text", sourceItem.getName(), targetVmName, oldTargetContainer.getName(), newTargetContainer.getName());
    }
}
