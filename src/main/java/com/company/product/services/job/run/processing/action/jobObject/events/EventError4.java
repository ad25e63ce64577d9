/*
 * Builds the job-bound "error4" event involving a source item, a savepoint and a backup
 * repository. The job is recorded by id, and all three objects by vid.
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
 * Event "error4" raised by the job run engine.
 */
@EventObject(uuid = "0EF213A76251ABE676963F9E1E4436A2", id = "error4", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError4 extends AbstractJobEvent {

    // The job, the descriptor and each Identifiable argument are dereferenced, so none of them may
    // be null.
    public EventError4(final Job job, final Identifiable sourceItem, final Identifiable savepoint, final BackupRepository repository, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        // Three related vids in the order source, savepoint, repository, the same order their
        // names take in the text.
        setRelatedVids(InventoryTypeService.toVid(sourceItem), InventoryTypeService.toVid(savepoint), InventoryTypeService.toVid(repository));
        setL7Title("notification.error4.title", descriptor.getName(true), sourceItem.getName());
        setL7Description("notification.error4.text", sourceItem.getName(), savepoint.getName(), repository.getName(), descriptor.getSourceObject(false));
    }
}
