/*
 * Builds the job-bound "error9" event pairing a source item with a target backup object; the job
 * is recorded by id and both items by vid.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event "error9" raised by the job run engine.
 */
@EventObject(uuid = "FBC7AAD52435FC1F425C10A32A079B5F", id = "error9", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError9 extends AbstractJobEvent {

    // targetBackupObject is typed as a plain Identifiable rather than a BackupRepository, so any
    // identifiable object can be named as the target.
    public EventError9(final Job job, final Identifiable sourceItem, final Identifiable targetBackupObject, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceItem), InventoryTypeService.toVid(targetBackupObject));
        setL7Title("notification.error9.title", descriptor.getName(true), sourceItem.getName());
        // Text order: source name, target name, then the descriptor's source object.
        setL7Description("notification.error9.text", sourceItem.getName(), targetBackupObject.getName(), descriptor.getSourceObject(false));
    }
}
