/*
 * Builds the persistent "replication.was.stopped" event, with warning or info severity, which is
 * filed under one job, names a second job and links the source item and the replica VM.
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
 * Event "replication.was.stopped" raised by the job run engine.
 */
@EventObject(uuid = "8A61B04102BD0BF0E1B80F18A854A813", id = "replication.was.stopped", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO})
public class ReplicationWasStoppedAlarm extends AbstractJobEvent {

    public ReplicationWasStoppedAlarm(final Job replicationJob, final Job job, final Identifiable sourceItem, final Identifiable replicaVm, final JobTypeDescriptor descriptor) {
        // The event belongs to replicationJob, while job only lends its name to the title and
        // text, so the two can be different jobs.
        setJobInfo(EventJobInfo.create(replicationJob.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceItem), InventoryTypeService.toVid(replicaVm));
        // The descriptor supplies the job type wording: its name for the title, and its source
        // object term for the text, which follows the job name, source name and replica name.
        setL7Title("notification.replication.was.stopped.title", descriptor.getName(true), job.getName());
        setL7Description("notification.replication.was.stopped.text", job.getName(), sourceItem.getName(), replicaVm.getName(), descriptor.getSourceObject(false));
    }
}
