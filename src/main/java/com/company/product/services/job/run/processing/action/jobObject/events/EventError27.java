/*
 * Builds the job-bound "error27" event about a source item, a backup repository and a required
 * minimum of free space. The job is recorded by id, and both objects by vid.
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
 * Event "error27" raised by the job run engine.
 */
@EventObject(uuid = "9FC75B25AD1661FD319D95AAD1BEC942", id = "error27", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError27 extends AbstractJobEvent {

    // minFreeSpaceBytes is a primitive long, so it cannot be null. It is autoboxed when handed to
    // the text with no unit conversion here, so a value of 1073741824 reaches the key as that
    // number of bytes.
    public EventError27(final Job job, final Identifiable sourceItem, final BackupRepository repository, final long minFreeSpaceBytes, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceItem), InventoryTypeService.toVid(repository));
        setL7Title("notification.error27.title", descriptor.getName(true), sourceItem.getName());
        // The byte count sits between the repository name and the descriptor's source object.
        setL7Description("notification.error27.text", sourceItem.getName(), repository.getName(), minFreeSpaceBytes, descriptor.getSourceObject(false));
    }
}
