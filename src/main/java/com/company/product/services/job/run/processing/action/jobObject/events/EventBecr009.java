/*
 * Builds the becr009 job event for one source item moved between two transporters, filling
 * everything in the constructor. It records the job id and relates the event to the item and to
 * both transporters. It fills localized title and text keys with the job type name, the item name,
 * both transporter names and the job type's source object wording.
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
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Event "becr009" raised by the job run engine.
 */
@EventObject(uuid = "23F6657A5E829950A277F677D7D8FE5E", id = "becr009", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventBecr009 extends AbstractJobEvent {

    public EventBecr009(final Job job, final Identifiable sourceItem, final JobTypeDescriptor descriptor, final TransporterHost sourceTransporter, final TransporterHost targetTransporter) {
        setJobInfo(EventJobInfo.create(job.getId()));
        // This links the event to three inventory ids: the item, then the source transporter, then
        // the target transporter.
        setRelatedVids(InventoryTypeService.toVid(sourceItem), InventoryTypeService.toVid(sourceTransporter), InventoryTypeService.toVid(targetTransporter));
        setL7Title("notification.becr009.title", descriptor.getName(true), sourceItem.getName());
        // Every argument is dereferenced, so neither transporter may be null. The text receives
        // the item name, the source and target transporter names and the source object wording in
        // that order.
        setL7Description("notification.becr009.text", sourceItem.getName(), sourceTransporter.getName(), targetTransporter.getName(), descriptor.getSourceObject(false));
    }
}
