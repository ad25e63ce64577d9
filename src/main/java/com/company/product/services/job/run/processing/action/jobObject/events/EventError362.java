/*
 * Builds the job-bound "error362" event about a source item and a backup repository. The job is
 * recorded by id, both objects are linked by vid, and their names go into the title and text.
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
 * Event "error362" raised by the job run engine.
 */
@EventObject(uuid = "D49C7A3FF3E71144DC9D9A22C474BA5D", id = "error362", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError362 extends AbstractJobEvent {

    // The body has the same shape as EventError40 but uses its own keys; job, sourceItem,
    // repository and descriptor must all be non-null because each is dereferenced.
    public EventError362(final Job job, final Identifiable sourceItem, final BackupRepository repository, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        // Both vids are derived with InventoryTypeService.toVid, source first, then repository.
        setRelatedVids(InventoryTypeService.toVid(sourceItem), InventoryTypeService.toVid(repository));
        setL7Title("notification.error362.title", descriptor.getName(true), sourceItem.getName());
        setL7Description("notification.error362.text", sourceItem.getName(), repository.getName(), descriptor.getSourceObject(false));
    }
}
