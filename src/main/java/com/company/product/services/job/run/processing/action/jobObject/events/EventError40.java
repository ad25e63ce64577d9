/*
 * Builds the job-bound "error40" event about a source item and a backup repository, recording the
 * job id and linking both objects by vid.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event "error40" raised by the job run engine.
 */
@EventObject(uuid = "4C8FFE3473F969218E3F8C3279267F1E", id = "error40", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError40 extends AbstractJobEvent {

    // job, sourceItem, repository and descriptor are each dereferenced, so a null in any of them
    // throws NullPointerException.
    public EventError40(final Job job, final Identifiable sourceItem, final BackupRepository repository, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        // Both vids come from InventoryTypeService.toVid, source first; the title uses the
        // descriptor name and the source name.
        setRelatedVids(InventoryTypeService.toVid(sourceItem), InventoryTypeService.toVid(repository));
        setL7Title("notification.error40.title", descriptor.getName(true), sourceItem.getName());
        setL7Description("notification.error40.text", sourceItem.getName(), repository.getName(), descriptor.getSourceObject(false));
    }
}
