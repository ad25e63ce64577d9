/*
 * Builds a persistent repository event reporting why a backup repository was detached while a job
 * processed a source VM. The class keeps the job info and related VIDs in its own fields. It
 * implements JobAware and RelatedEntityAware with plain getters and setters, and the constructor
 * fills those fields through the setters before it sets the localized title and description.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.core.interfaces.RelatedEntityAware;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Repository event carrying the repository detach reason for a job.
 */
@EventObject(uuid = "8A9E9EF43EE5708A013EE580801F0003", id = "error43", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventError43 extends AbstractRepositoryEvent implements JobAware, RelatedEntityAware {

    private EventJobInfo jobInfo;
    private String[] relatedVids;

    public EventError43(final Job job,
            final Identifiable sourceVm,
            final BackupRepository repository,
            final JobTypeDescriptor descriptor,
            final StateInfo.DETACH_REASON reason) {
        // The inherited getDescription turns the detach reason into a description string, and
        // i18nKey later wraps that string as a key for the description.
        final String detachReason = getDescription(reason);

        // job, sourceVm, repository and descriptor must all be non-null, since each is
        // dereferenced.
        setJobInfo(EventJobInfo.create(job.getId()));
        // Related VIDs are stored in order: the source VM first, then the repository.
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(repository));
        setL7Title("notification.error43.title",
                descriptor.getName(true),
                sourceVm.getName(),
                descriptor.getSourceObject(false));
        // The repository VID and name are passed together, followed by the detach reason key.
        setL7Description("notification.error43.text", InventoryTypeService.toVid(repository), repository.getName(),
                i18nKey(detachReason));

    }

    @Override
    public EventJobInfo getJobInfo() {
        return jobInfo;
    }

    @Override
    public void setJobInfo(final EventJobInfo info) {
        this.jobInfo = info;
    }

    @Override
    public String[] getRelatedVids() {
        return relatedVids;
    }

    @Override
    public void setRelatedVids(final String... relatedVids) {
        this.relatedVids = relatedVids;
    }

}
