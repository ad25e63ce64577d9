/*
 * Builds the event raised when the target repository's transporter cannot hold Microsoft 365 data,
 * tying the failure to the item, the repository and the run.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;

/**
 * The transporter of the target backup repository cannot store Microsoft 365 data (no SaaS
 * repository support).
 */
@EventObject(uuid = "CF8AB414854CC0E19B1197BB8389C539", id = "error395", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR })
public class EventError395 extends AbstractJobEvent {

    // je is the execution in which the check failed and is used only as a related vid; job
    // supplies just the id for the job link.
    public EventError395(Job job, Identifiable sourceItem, BackupRepository targetStorage, JobTypeDescriptor hvTypeClientDescriptor, JobExecution je) {
        // The descriptor's label for the source object kind joins the item name in the title.
        Object sourceItemType = hvTypeClientDescriptor.getSourceObject(false);
        setL7Title("notification.error395.title", sourceItem.getName(), sourceItemType);
        // The description names the item and the repository, not the transporter.
        setL7Description("notification.error395.text", sourceItem.getName(), targetStorage.getName());
        setJobInfo(EventJobInfo.create(job.getId()));
        // Three vids are related, for the item, the repository and the execution, so the event is
        // tied to each of them.
        setRelatedVids(InventoryTypeService.toVid(sourceItem), InventoryTypeService.toVid(targetStorage),
                InventoryTypeService.toVid(je));
    }
}
