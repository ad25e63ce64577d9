/*
 * Builds the job-bound "error342" event about a source item and a backup repository. It records
 * the job id, links both objects by vid and names them in the title and text.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event "error342" raised by the job run engine.
 */
@EventObject(uuid = "1C9C3C19F4C74F2BA080BA3582F7ECEF", id = "error342", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError342 extends AbstractJobEvent {

    // The parameter order differs from EventError155 (descriptor before brandingResolver), though
    // the body builds the same shape of event; job, sourceItem, repository and descriptor must be
    // non-null.
    public EventError342(final Job job, final Identifiable sourceItem, final BackupRepository repository, final JobTypeDescriptor descriptor, final BrandingResolver brandingResolver) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceItem), InventoryTypeService.toVid(repository));
        setL7Title("notification.error342.title", descriptor.getName(true), sourceItem.getName());
        // Text arguments: source name, repository name, then the descriptor's source object.
        setL7Description("notification.error342.text", sourceItem.getName(), repository.getName(), descriptor.getSourceObject(false));
    }
}
