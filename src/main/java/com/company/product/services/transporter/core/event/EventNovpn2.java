/*
 * Creates the novpn2 job event for a job that cannot reach a VM through its transporter. The
 * constructor ties the event to the job id and links the VM, and the transporter when there is
 * one, by their inventory vids. It then fills the title and description from the job type
 * descriptor, the VM, the transporter and the failure reason. The annotation allows only error and
 * warning severities.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.Utils;

/**
 * Direct connect: a job could not reach a VM because the transporter it goes through is not connected.
 */
@EventObject(uuid = "5A0F3C7E8B2D4E19A6C1D7F08E3B9A42", id = "novpn2", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventNovpn2 extends AbstractJobEvent {

    /**
     * The transporter may be null when the VM has no proxy transporter.
     */
    public EventNovpn2(final Job job, final Identifiable vm, final TransporterHost th, final JobTypeDescriptor descriptor,
                       final Throwable reason) {
        // job, vm and descriptor are dereferenced without checks, so each must be non-null. Only
        // th is optional.
        setJobInfo(EventJobInfo.create(job.getId()));
        // Only a non-null th is passed to toVid. Without one, the event relates to the VM alone.
        if (th != null) {
            setRelatedVids(InventoryTypeService.toVid(vm), InventoryTypeService.toVid(th));
        } else {
            setRelatedVids(InventoryTypeService.toVid(vm));
        }
        setL7Title("notification.novpn2.title", descriptor.getName(true), vm.getName());
        // The transporter name falls back to an empty string so the argument positions stay fixed:
        // VM name, transporter name, reason description, then source object.
        setL7Description("notification.novpn2.text", vm.getName(), th == null ? "" : th.getName(),
                Utils.getDescription(reason), descriptor.getSourceObject(false));
    }
}
