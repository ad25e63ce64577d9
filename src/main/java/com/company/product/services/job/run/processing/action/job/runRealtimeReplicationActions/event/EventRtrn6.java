/*
 * Declares the event type error.rtrn6 about one transporter host, a persisted event at error or
 * warning severity. It extends AbstractEvent rather than AbstractJobEvent, so it carries no job
 * info, and it names the host in both title and text.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Event "error.rtrn6" raised by the job run engine.
 */
@EventObject(uuid = "CFA4DF6BBC402895161D2BF7FE941E79", id = "error.rtrn6", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventRtrn6 extends AbstractEvent {

    // Only the host's name is used; no inventory id of the transporter is attached to the event.
    public EventRtrn6(final TransporterHost transporter) {
        setL7Title("vmware.event.real.time.replication.rtrn6.title", transporter.getName());
        setL7Description("vmware.event.real.time.replication.rtrn6.text", transporter.getName());
    }
}
