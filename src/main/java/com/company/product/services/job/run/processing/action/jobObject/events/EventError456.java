/*
 * Builds a persistent, warning-only job event that names the recovered VM and links the job and
 * the source item's VID.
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
 * Job warning event naming the recovered VM.
 */
@EventObject(uuid = "EC4F905831BE43CF9C51901118CBCD4D", id = "error456", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.WARNING })
public class EventError456 extends AbstractJobEvent {

    public EventError456(final Job job, final Identifiable sourceItem, final String recoveredVmName) {
        // job must be non-null, since its id is read unconditionally.
        setJobInfo(EventJobInfo.create(job.getId()));
        // The source item only supplies the related VID; its name is not shown, and the recovered
        // VM name fills both the title and the description.
        setRelatedVids(InventoryTypeService.toVid(sourceItem));
        setL7Title("notification.error456.title", recoveredVmName);
        setL7Description("notification.error456.text", recoveredVmName);
    }

}
