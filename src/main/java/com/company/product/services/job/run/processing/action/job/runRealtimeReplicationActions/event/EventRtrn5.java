/*
 * Declares the event type error.rtrn5 about one transporter host, a persisted event at error or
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
 * Event "error.rtrn5" raised by the job run engine.
 */
@EventObject(uuid = "4E26BE3DDE58CA74603B6912140172E9", id = "error.rtrn5", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventRtrn5 extends AbstractEvent {

    // Only the host's name is used; no inventory id of the transporter is attached to the event.
    public EventRtrn5(final TransporterHost transporter) {
        setL7Title("vmware.event.real.time.replication.rtrn5.title", transporter.getName());
        setL7Description("vmware.event.real.time.replication.rtrn5.text", transporter.getName());
    }
}
