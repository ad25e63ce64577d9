/*
 * Describes the warning raised when a job has to wait for a transporter that other jobs keep busy.
 * The constructor ties the event to the job by its id and relates it to the transporter's
 * inventory item. It fills the localized title with the transporter name, and the description with
 * the job name, the transporter name and its host. Only the warning severity is declared for it.
 */
package com.company.product.services.transporter.loadBalancing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * A job waits for load on a transporter that other jobs keep busy.
 */
@EventObject(uuid = "9C4E2B7A1D3F4A85B0E6C2D9F7A1B3E5", id = "transporter.busy", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING})
public class TransporterIsBusyAlarm extends AbstractJobEvent {

    // Both arguments are dereferenced right away, so neither may be null.
    public TransporterIsBusyAlarm(final Job job, final TransporterHost th) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(th));
        setL7Title("notification.transporter.busy.title", th.getName());
        setL7Description("notification.transporter.busy.text", job.getName(), th.getName(), th.getHost());
    }
}
