/*
 * Builds an error or warning job event that ties a job's source object to its backup repository.
 * The title names the job type, the source, the source kind and the federated repository. The
 * description is built from the given reason.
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
 * Job error event related to a source object, its repository and a federated repository.
 */
@EventObject(uuid = "8A9E9EF241CC38C10141CC38C8D68602", id = "error363", supportedSeverities = {
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventError363 extends AbstractJobEvent {

    public EventError363(
            final Job job,
            final Identifiable source,
            final BackupRepository repository,
            final BackupRepository federatedRepository,
            final JobTypeDescriptor descriptor,
            final Object reason) {
        // job, source, descriptor and federatedRepository are dereferenced unconditionally, so
        // none of them may be null.
        setJobInfo(EventJobInfo.create(job.getId()));
        // Only the source and the repository become related entities; the federated repository
        // appears in the title text alone.
        setRelatedVids(InventoryTypeService.toVid(source), InventoryTypeService.toVid(repository));
        setL7Title("notification.error363.title",
                descriptor.getName(true),
                source.getName(),
                descriptor.getSourceObject(false),
                federatedRepository.getName());
        // The untyped reason passes through the inherited getReason before it fills the
        // description.
        setL7Description("notification.error363.text", getReason(reason));
    }

}
